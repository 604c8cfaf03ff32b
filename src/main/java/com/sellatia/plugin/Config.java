/*
 * Holds a server address and two query-string endpoint paths as public, non-final statics;
 * ShareActivity appends SHARE_INFO to its stored base URL.
 */
package com.sellatia.plugin;

public class Config {
    public static String SERVER = "https://api.test.example";
    public static String COUPONS = "/app/index.php?i=2&m=tiger_newhu&c=entry&a=wxapp&do=tmall_search_coupons";
    public static String SHARE_INFO = "/app/index.php?i=2&c=entry&a=wxapp&do=create_share&m=tiger_newhu";
}
