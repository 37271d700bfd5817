package com.bytedance.ads.convert.flat.k;

/**
 * Stand-in for the ad-attribution SDK's OAID result: a, the id; h, an error message.
 */
public class d {

    public String a;
    public String h;

    public d(String oaid) {
        this.a = oaid;
    }
}
