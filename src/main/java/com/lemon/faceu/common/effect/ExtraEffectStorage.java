package com.lemon.faceu.common.effect;

/**
 * Makeup effects, the entries of group 10, kept apart from the other effects. Table extra_effect_info.
 */
public class ExtraEffectStorage extends EffectStorage {
    public ExtraEffectStorage(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    protected void initTable() {
        // Makeup rows live here, not in effect_info.
        tableName = "extra_effect_info";
        ensureTable();
    }
}
