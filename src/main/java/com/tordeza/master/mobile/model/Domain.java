/*
 * Holds one saved login (address, user name and password) and builds the HTTPS addresses the app
 * calls for it.
 */
package com.tordeza.master.mobile.model;

public class Domain {

    // domena na koju se dodaje ime upisano bez točke
    public static final String DOMAIN_SUFFIX = ".remaris.hr";

    private String url;
    private String user;
    private String password;

    public Domain(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    private String getHost() {
        return url.contains(".") ? url : url + DOMAIN_SUFFIX;
    }

    public String getFullUrl() {
        return "https://" + getHost() + "/mobile/login";
    }

    public String getMobileApiFullUrl() {
        return "https://" + getHost() + "/mobile/api/device/remove";
    }
}
