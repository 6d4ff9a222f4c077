/*
 * Gives a snapshot pool its clone step for ExtraInfo entries: cloneObject casts the object and
 * returns a fresh copy via copyOf.
 */
package com.lemon.faceu.common.storage2;

public class ExtraInfoStorage extends SnapshotPoolBase
{
    Recycler dbHelper;

    @Override
    protected Object cloneObject(Object obj)
    {
        return copyOf((ExtraInfo) obj);
    }


    public ExtraInfoStorage()
    {
    }

    public void close()
    {
        dbHelper = null;

    }

    protected ExtraInfo copyOf(ExtraInfo src)
    {
        return new ExtraInfo(src);
    }

}
