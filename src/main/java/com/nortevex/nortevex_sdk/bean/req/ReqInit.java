package com.nortevex.nortevex_sdk.bean.req;

import java.io.Serializable;

/**
 * The SDK's init request, kept by SdkSession.initRequest.
 */
public class ReqInit implements Serializable {
}
