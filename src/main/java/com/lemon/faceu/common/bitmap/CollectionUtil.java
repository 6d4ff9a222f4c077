package com.lemon.faceu.common.bitmap;

import java.util.Collection;

public class CollectionUtil {

    /**
     * 判断一个列表是否空
     *
     * @param list 列表
     * @return 返回该列表是否为空
     */
    public static <T> boolean isEmpty(Collection<T> list) {
        // A null collection counts as empty.
        return list == null || list.size() == 0;
    }

}
