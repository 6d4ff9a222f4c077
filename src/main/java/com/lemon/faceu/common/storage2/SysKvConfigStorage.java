/*
 * Key/value config storage bound to the sys_kv_config table.
 */
package com.lemon.faceu.common.storage2;

public class SysKvConfigStorage extends KeyConfigStorageBase
{
	 public SysKvConfigStorage(StateStore dbHelper)
	 {
		 super(dbHelper, "sys_kv_config");
	 }
}
