/*
 * Key/value config storage bound to the user_kv_config table.
 */
package com.lemon.faceu.common.storage2;

public class UserKvConfigStorage extends KeyConfigStorageBase
{
	 public UserKvConfigStorage(Recycler dbHelper)
	 {
		 super(dbHelper, "user_kv_config");
	 }
}
