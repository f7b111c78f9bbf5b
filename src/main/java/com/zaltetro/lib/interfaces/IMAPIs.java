package com.zaltetro.lib.interfaces;

/**
 * @description IMApis, for IM service apis open api 
 *
 */
public class IMAPIs {
}
