package com.lemon.faceu.common.effect;

/**
 * Effects of the filter catalogue (filters, beauty and shape entries). Table filter_info.
 */
public class FilterInfoStorage extends EffectStorage {
    public FilterInfoStorage(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    protected void initTable() {
        // Filter rows live here, apart from effect_info.
        tableName = "filter_info";
        ensureTable();
    }
}
