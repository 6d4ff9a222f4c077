/*
 * Gives a snapshot pool its clone step for UserInfo entries: cloneObject casts and builds a fresh
 * copy, and close clears the helper reference.
 */
package com.lemon.faceu.common.storage2;

public class UserInfoStorage extends SnapshotPool
{
    Recycler dbHelper;

    @Override
    protected Object cloneObject(Object obj)
    {
        return copyOf((UserInfo) obj);
    }

    public UserInfoStorage(Recycler dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    public void close()
    {
        dbHelper = null;

    }

    protected UserInfo copyOf(UserInfo src)
    {
        return new UserInfo(src);
    }

}
