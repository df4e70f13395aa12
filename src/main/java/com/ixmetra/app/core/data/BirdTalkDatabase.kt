package com.ixmetra.app.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room compares every migrated table with these entities after migrating, so the column types and
 * nullability that the migrations create must match the entity fields. Without
 * fallbackToDestructiveMigration, every step from 1 to 12 must be registered below.
 */
@Database(
    entities = [
        Bird::class,
        CheckinNote::class,
        Word::class,
        Checkin::class,
        WordPlay::class,
        ArticleEntity::class,
        Achievement::class,
        Post::class,
        Comment::class,
        Milestone::class,
        BirdResponse::class,
    ],
    version = 12,
    exportSchema = false,
)
abstract class BirdTalkDatabase : RoomDatabase() {
    /**
     * Room generates the implementation of each abstract DAO accessor at build time, and every DAO
     * works over the tables of this one database.
     */
    abstract fun birdDao(): BirdDao
    abstract fun checkinNoteDao(): CheckinNoteDao
    abstract fun wordDao(): WordDao
    abstract fun checkinDao(): CheckinDao
    abstract fun wordPlayDao(): WordPlayDao
    abstract fun articleDao(): ArticleDao
    abstract fun achievementDao(): AchievementDao
    abstract fun postDao(): PostDao
    abstract fun commentDao(): CommentDao
    abstract fun milestoneDao(): MilestoneDao
    abstract fun birdResponseDao(): BirdResponseDao

    /**
     * The migrations are private vals of the companion, so they are initialized before create()
     * first runs, and only create() passes them on, through addMigrations.
     */
    companion object {
        /** 若列不存在则添加 */
        private fun addColumnIfMissing(
            db: SupportSQLiteDatabase,
            table: String,
            column: String,
            ddl: String,
        ) {
            val exists = db.query(
                "SELECT COUNT(*) FROM pragma_table_info('$table') WHERE name='$column'"
            ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) > 0 }
            if (!exists) {
                // The ddl follows the column name verbatim, so ("word", "favorite", "INTEGER NOT
                // NULL DEFAULT 0") runs ALTER TABLE word ADD COLUMN favorite INTEGER NOT NULL
                // DEFAULT 0. SQLite refuses to add a NOT NULL column without a non-null default,
                // which is why every NOT NULL ddl here carries one.
                db.execSQL("ALTER TABLE $table ADD COLUMN $column $ddl")
            }
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 移除 completedAt 字段
                val exists = db.query(
                    "SELECT COUNT(*) FROM pragma_table_info('checkins') WHERE name='completedAt'"
                ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) > 0 }
                // SQLite before 3.35 (Android before 14) has no DROP COLUMN, so the table is copied
                // without that column.
                if (exists) {
                    // The new table lists only date and status, with date still the sole primary
                    // key, so completedAt is left out. When completedAt is absent, none of these
                    // four statements run and checkins is left as it is.
                    db.execSQL("CREATE TABLE checkins_new (date TEXT NOT NULL PRIMARY KEY, status TEXT NOT NULL)")
                    // The copy must finish before the DROP below, or the existing rows would be
                    // lost.
                    db.execSQL("INSERT INTO checkins_new (date, status) SELECT date, status FROM checkins")
                    db.execSQL("DROP TABLE checkins")
                    // Renaming gives the rebuilt table back the name that the Checkin entity maps
                    // to.
                    db.execSQL("ALTER TABLE checkins_new RENAME TO checkins")
                }
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this step pass when checkin_notes is already there. noteText
                // defaults to an empty string, while photoPath and updatedAt may be NULL.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS checkin_notes (" +
                        "date TEXT NOT NULL PRIMARY KEY, " +
                        "photoPath TEXT, " +
                        "noteText TEXT NOT NULL DEFAULT '', " +
                        "updatedAt TEXT)"
                )
                // hatchPhotoPath：仅当列不存在时添加
                val exists = db.query(
                    "SELECT COUNT(*) FROM pragma_table_info('birds') WHERE name='hatchPhotoPath'"
                ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) > 0 }
                if (!exists) {
                    // The column is nullable with no default, so existing birds get a NULL
                    // hatchPhotoPath.
                    db.execSQL("ALTER TABLE birds ADD COLUMN hatchPhotoPath TEXT")
                }
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val exists = db.query(
                    "SELECT COUNT(*) FROM pragma_table_info('checkin_notes') WHERE name='photoPaths'"
                ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) > 0 }
                // photoPaths is added next to the older single photoPath, which is kept, and
                // existing notes get NULL here.
                if (!exists) {
                    db.execSQL(
                        "ALTER TABLE checkin_notes ADD COLUMN photoPaths TEXT"
                    )
                }
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 给 checkin_notes 和 checkins 表加 birdId 列
                listOf("checkin_notes", "checkins").forEach { table ->
                    val exists = db.query(
                        "SELECT COUNT(*) FROM pragma_table_info('$table') WHERE name='birdId'"
                    ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) > 0 }
                    // The column is nullable with no default, so rows written before this step
                    // keep a NULL birdId until MIGRATION_11_12 gives them the main bird's id.
                    if (!exists) {
                        db.execSQL("ALTER TABLE $table ADD COLUMN birdId INTEGER")
                    }
                }
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This holds only the columns of the first articles schema; MIGRATION_6_7 and
                // MIGRATION_8_9 add the rest. read defaults to 0 for rows inserted without it.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS articles (" +
                        "id TEXT NOT NULL PRIMARY KEY, " +
                        "title TEXT NOT NULL, " +
                        "summary TEXT NOT NULL, " +
                        "coverEmoji TEXT NOT NULL, " +
                        "body TEXT NOT NULL, " +
                        "tipLabel TEXT NOT NULL, " +
                        "tipTarget TEXT NOT NULL, " +
                        "sortOrder INTEGER NOT NULL, " +
                        "read INTEGER NOT NULL DEFAULT 0)"
                )
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            // Guarded column additions run first, then the achievements and posts tables are
            // created with IF NOT EXISTS. In the achievements DDL, `group` is backquoted because
            // GROUP is an SQL keyword.
            override fun migrate(db: SupportSQLiteDatabase) {
                // checkins 表加 type 列
                addColumnIfMissing(db, "checkins", "type", "TEXT NOT NULL DEFAULT 'perfect'")

                // checkin_notes 表加扩展字段
                addColumnIfMissing(db, "checkin_notes", "title", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing(db, "checkin_notes", "mood", "TEXT NOT NULL DEFAULT ''")
                // tags is the only new note column that may be NULL. The others take an
                // empty-string default so that existing notes pass the NOT NULL check.
                addColumnIfMissing(db, "checkin_notes", "tags", "TEXT")
                addColumnIfMissing(db, "checkin_notes", "location", "TEXT NOT NULL DEFAULT ''")

                // articles 表加扩展字段
                addColumnIfMissing(db, "articles", "category", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing(db, "articles", "views", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing(db, "articles", "readMinutes", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing(db, "articles", "coverUrl", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing(db, "articles", "authorName", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing(db, "articles", "authorTitle", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing(db, "articles", "authorAvatar", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing(db, "articles", "authorDate", "TEXT NOT NULL DEFAULT ''")
                addColumnIfMissing(db, "articles", "relatedArticles", "TEXT")
                addColumnIfMissing(db, "articles", "tags", "TEXT NOT NULL DEFAULT ''")

                // achievements 表
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS achievements (" +
                        "id TEXT NOT NULL PRIMARY KEY, " +
                        "title TEXT NOT NULL, " +
                        "desc TEXT NOT NULL, " +
                        "icon TEXT NOT NULL, " +
                        "`group` TEXT NOT NULL, " +
                        "condition TEXT NOT NULL, " +
                        "collected INTEGER NOT NULL DEFAULT 0, " +
                        "collectedDate TEXT)"
                )

                // posts 表
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS posts (" +
                        "id TEXT NOT NULL PRIMARY KEY, " +
                        "content TEXT NOT NULL, " +
                        "images TEXT, " +
                        "location TEXT NOT NULL DEFAULT '', " +
                        "topic TEXT NOT NULL DEFAULT '', " +
                        "mood TEXT NOT NULL DEFAULT '', " +
                        "likes INTEGER NOT NULL DEFAULT 0, " +
                        "comments INTEGER NOT NULL DEFAULT 0, " +
                        "createdAt TEXT NOT NULL, " +
                        "birdName TEXT NOT NULL, " +
                        "birdAvatar TEXT NOT NULL DEFAULT '')"
                )
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Rows already in word_play and word get durationMs and favorite set to 0.
                addColumnIfMissing(db, "word_play", "durationMs", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing(db, "word", "favorite", "INTEGER NOT NULL DEFAULT 0")
                // AUTOINCREMENT makes SQLite keep ids increasing and never reuse the id of a
                // deleted row; it tracks this in its sqlite_sequence table.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS comments (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "postId TEXT NOT NULL, " +
                        "text TEXT NOT NULL, " +
                        "createdAt TEXT NOT NULL, " +
                        "userName TEXT NOT NULL)"
                )
                // A milestone's photoPath may be NULL, while date and title are required.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS milestones (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "date TEXT NOT NULL, " +
                        "title TEXT NOT NULL, " +
                        "photoPath TEXT)"
                )
            }
        }

        /**
         * This is declared out of version order. Room chooses migrations by their start and end
         * versions, not by the order they are declared or registered in.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every existing bird gets the default healthStatus string given in the ddl.
                addColumnIfMissing(db, "birds", "healthStatus", "TEXT NOT NULL DEFAULT '状态好'")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing words get markMimicking 0. bird_responses refers to a word by a TEXT
                // wordId, with no foreign key declared.
                addColumnIfMissing(db, "word", "markMimicking", "INTEGER NOT NULL DEFAULT 0")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS bird_responses (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "wordId TEXT NOT NULL, " +
                        "date TEXT NOT NULL, " +
                        "filePath TEXT NOT NULL, " +
                        "durationMs INTEGER NOT NULL DEFAULT 0)"
                )
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Articles already saved get favorite 0.
                addColumnIfMissing(db, "articles", "favorite", "INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * checkins and checkin_notes are keyed by date and bird. Rows with no birdId go to the main
         * bird, or to bird id 0 when there is none, as WordRepository reads them. Notes gain a
         * weather column, blank for the rows written before it.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            // SQLite's ALTER TABLE cannot change a primary key, so both tables are rebuilt with
            // (date, birdId) as their key.
            override fun migrate(db: SupportSQLiteDatabase) {
                // This expression is spliced into both copies and evaluated for each copied row. A
                // row with birdId 5 keeps 5. A NULL row takes the id of a bird with isMain = 1,
                // say 3, and gets 0 when no such bird exists. LIMIT 1 picks a single id if several
                // birds are marked main.
                val birdId = "COALESCE(birdId, (SELECT id FROM birds WHERE isMain = 1 LIMIT 1), 0)"
                db.execSQL(
                    "CREATE TABLE checkins_new (date TEXT NOT NULL, status TEXT NOT NULL, " +
                        "birdId INTEGER NOT NULL, type TEXT NOT NULL, PRIMARY KEY(date, birdId))"
                )
                // There is no column list here, so the SELECT order must match the new table:
                // date, status, birdId, type. type is non-null, because MIGRATION_6_7 added it
                // with a default.
                db.execSQL("INSERT INTO checkins_new SELECT date, status, $birdId, type FROM checkins")
                // The old table is dropped only after its rows are in checkins_new.
                db.execSQL("DROP TABLE checkins")
                db.execSQL("ALTER TABLE checkins_new RENAME TO checkins")
                db.execSQL(
                    "CREATE TABLE checkin_notes_new (date TEXT NOT NULL, photoPath TEXT, " +
                        "noteText TEXT NOT NULL, updatedAt TEXT, photoPaths TEXT, birdId INTEGER NOT NULL, " +
                        "title TEXT NOT NULL, mood TEXT NOT NULL, tags TEXT, location TEXT NOT NULL, " +
                        "weather TEXT NOT NULL DEFAULT '', PRIMARY KEY(date, birdId))"
                )
                // weather is left out of the column list, so every copied note takes the column
                // default ''.
                db.execSQL(
                    "INSERT INTO checkin_notes_new (date, photoPath, noteText, updatedAt, photoPaths, birdId, " +
                        "title, mood, tags, location) SELECT date, photoPath, noteText, updatedAt, " +
                        "photoPaths, $birdId, title, mood, tags, location FROM checkin_notes"
                )
                db.execSQL("DROP TABLE checkin_notes")
                // After both renames, the tables again have the names that Room checks against the
                // entities.
                db.execSQL("ALTER TABLE checkin_notes_new RENAME TO checkin_notes")
            }
        }

        /**
         * Each call builds a separate instance over the same file. Room runs the pending
         * migrations when the database is first opened, not at build().
         */
        fun create(context: Context): BirdTalkDatabase =
            Room.databaseBuilder(context, BirdTalkDatabase::class.java, "birdtalk.db")
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                )
                .build()
    }
}
