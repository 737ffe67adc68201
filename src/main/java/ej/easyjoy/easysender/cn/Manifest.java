/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package ej.easyjoy.easysender.cn;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ej.easyjoy.easysender.cn.permission.C2D_MESSAGE";
    }
}
