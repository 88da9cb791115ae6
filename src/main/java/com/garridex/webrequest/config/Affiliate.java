package com.garridex.webrequest.config;

/**
 * An affiliate, as cached by WebRequester.
 */
public class Affiliate {
}
