// Stand-in for the Baidu ad SDK (com.baidu.mobads): the splash ad, only as a type (the code
// declares a field of it but never makes one).
package com.baidu.mobads;

public class SplashAd {
}
