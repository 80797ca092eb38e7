/*
 * Room database type whose dbActions returns the DBInterface that runs queries on its tables.
 */
package ru.syvitro.skachat.db;

import androidx.room.RoomDatabase;

public abstract class DBContext extends RoomDatabase {
    public abstract  DBInterface dbActions();
}
