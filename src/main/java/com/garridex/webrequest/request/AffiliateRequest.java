package com.garridex.webrequest.request;

/**
 * A request for an affiliate, as cached by WebRequester.
 */
public class AffiliateRequest {
}
