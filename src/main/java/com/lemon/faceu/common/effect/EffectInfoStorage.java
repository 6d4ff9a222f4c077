package com.lemon.faceu.common.effect;

/**
 * Effects of the effect catalogue (looks, stickers and styles such as the default look 500001). Table effect_info.
 */
public class EffectInfoStorage extends EffectStorage {
    public EffectInfoStorage(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    protected void initTable() {
        // Each storage has its own table, so rows of different catalogues never mix.
        tableName = "effect_info";
        ensureTable();
    }
}
