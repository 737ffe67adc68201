/*
 * Serializable holder whose only field is an item id string.
 */
package ej.easyjoy.data;

import java.io.Serializable;

/**
 * 作为文件的ID传输用的，
 */

public class PassDataID implements Serializable {
    public String id;
}
