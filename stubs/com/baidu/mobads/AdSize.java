// Stand-in for the Baidu ad SDK (com.baidu.mobads): the kind of full-screen ad asked for. Only
// the value the code names.
package com.baidu.mobads;

public enum AdSize {
    InterstitialOther
}
