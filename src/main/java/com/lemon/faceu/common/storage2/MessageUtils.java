package com.lemon.faceu.common.storage2;

import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * Rules about stored image messages.
 */
public class MessageUtils {
    /**
     * A customer-service message keeps its remote file url, so its record must stay even when the
     * local image is gone.
     */
    public static boolean isCustomerMsg(ImgMsgInfo info) {
        // Any message with a file url counts as customer-service, whatever else it holds.
        return !StringUtils.isEmpty(info.getFileUrl());
    }
}
