/*
 * Names every database table and column the app reads, as string constants grouped one nested
 * class per table, each with a NAME for the table and a Cols class for its columns. Two tables
 * hold the app's own content: car systems, and faults with advice text, where each fault row
 * carries a system id column. The rest are sixteen diagnostic-code tables that share one identical
 * column set and differ only in NAME. Text columns come in Russian and English pairs, and callers
 * choose one by the app's current language, as FaultsArrayActivity does.
 */
package ru.belvetro.faultsearcher;

/**
 * Pure constant holder with no instance state or methods: callers reach values as
 * FaultDBSchema.<Table>.Cols.<COLUMN>, and each string must match the database exactly.
 */
public class FaultDBSchema {
    //Таблица с системами автомобиля
    public static final class Systems_Table {
        public static final String NAME = "systems_table";

        public static final class Cols{
            public static final String SYS_NAME = "SYS_NAME";
            /**
             * Russian and English descriptions are separate columns rather than one translated
             * value, so every reader must pick a column by language.
             */
            public static final String DESCRIPTION_RU = "SYS_DESCRIPTION_RU";
            public static final String DESCRIPTION_EN = "SYS_DESCRIPTION_EN";
            /**
             * The key column is named _id, the name Android's CursorAdapter classes require, so a
             * cursor over this table can back such an adapter directly.
             */
            public static final String UUID = "_id";
            public static final String SYS_IMG = "SYS_IMG";
            /**
             * Compare Faults_Table.Cols.SYS_ID: that constant has the same Java name but the
             * column string SYSTEM_ID, so the two cannot be swapped.
             */
            public static final String SYS_ID = "SYS_ID";
        }
    }
    //Таблица неисправностей с рекомендациями
    public static final class Faults_Table {
        /**
         * Read by FaultsArrayActivity through MyApp.db.getAllFaultsInSystem, which takes a system
         * id.
         */
        public static final String NAME = "faults_table";

        public static final class Cols{
            /**
             * _id again; FaultsArrayActivity hands the cursor from getAllFaultsInSystem to a
             * SimpleCursorAdapter, which needs a column of exactly this name.
             */
            public static final String UUID = "_id";
            /**
             * Holds the owning system's id; the column string is SYSTEM_ID, not SYS_ID.
             */
            public static final String SYS_ID = "SYSTEM_ID";
            /**
             * FaultsArrayActivity binds one of the two DESCRIPTION columns to each list row:
             * DESCRIPTION_RU when the language is DB.RUSSIAN_LANGUAGE, DESCRIPTION_EN otherwise.
             */
            public static final String DESCRIPTION_EN = "FAULT_DESCRIPTION_EN";
            public static final String DESCRIPTION_RU = "FAULT_DESCRIPTION_RU";
            /**
             * The decision columns keep the advice text in the same Russian/English pair as the
             * descriptions.
             */
            public static final String DECISION_EN = "FAULT_DECISION_EN";
            public static final String DECISION_RU = "FAULT_DECISION_RU";
        }
    }

    // Таблица кодов автомобилей
    public static final class Generic_Codes_Table {
        /**
         * The brand tables below reuse these four column names verbatim, so a query written for
         * one works on any of them once NAME is swapped.
         */
        public static final String NAME = "fault_codes_generic_table";

        public static final class Cols{
            /**
             * Here the key column is _uid, not _id as in the systems and faults tables.
             */
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            /**
             * The code's meanings are named code_ru and code_eng, a different pattern from the
             * *_DESCRIPTION_* names used above.
             */
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    /**
     * From here on, each brand table repeats Generic_Codes_Table.Cols value for value; only NAME
     * changes.
     */
    public static final class Autovaz_Codes_Table {
        public static final String NAME = "fault_codes_autovaz_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class Ford_Codes_Table {
        public static final String NAME = "fault_codes_ford_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    /**
     * Java class names are upper case, but the table strings are lower case, and only the strings
     * must match the database.
     */
    public static final class BMW_Codes_Table {
        public static final String NAME = "fault_codes_bmw_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class GM_Codes_Table {
        public static final String NAME = "fault_codes_gm_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class HONDA_Codes_Table {
        public static final String NAME = "fault_codes_honda_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class HYUNDAI_Codes_Table {
        public static final String NAME = "fault_codes_hyundai_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class ISUZU_Codes_Table {
        public static final String NAME = "fault_codes_isuzu_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    /**
     * One table covers two makes, and its name joins them with an underscore.
     */
    public static final class JEEP_CHRYSLER_Codes_Table {
        public static final String NAME = "fault_codes_jeep_chrysler_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class KIA_Codes_Table {
        public static final String NAME = "fault_codes_kia_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class MAZDA_Codes_Table {
        public static final String NAME = "fault_codes_mazda_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class MITSUBISHI_Codes_Table {
        public static final String NAME = "fault_codes_mitsubishi_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class NISSAN_Codes_Table {
        public static final String NAME = "fault_codes_nissan_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class SUBARU_Codes_Table {
        public static final String NAME = "fault_codes_subaru_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    public static final class TOYOTA_Codes_Table {
        public static final String NAME = "fault_codes_toyota_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
    /**
     * Last of the sixteen code tables; a new brand needs a class of the same shape with its own
     * NAME.
     */
    public static final class VAG_Codes_Table {
        public static final String NAME = "fault_codes_vag_table";

        public static final class Cols{
            public static final String UUID = "_uid";
            public static final String CODE_STR = "code_str";
            public static final String DESCRIPTION_RU = "code_ru";
            public static final String DESCRIPTION_EN = "code_eng";
        }
    }
}
