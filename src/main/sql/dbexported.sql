-- The bundled database: every table the app reads or writes, the reference rows it looks up by
-- TagName, and a small food and activity (METs) database for Sweden (sv-SE) and the UK (en-UK).
-- The build runs it through sqlite3; the app copies the result from its assets on first start.
--
-- user_version 1: on first open the app upgrades to version 3 with its own cases, version 2
-- creating the sync triggers and version 3 finding the UK databases already here.
-- Ids are version-1 GUIDs of one batch: their first field numbers the rows, two hex digits for
-- the table and six for the row; the rest is the same for all.
-- Food values are per 100 g (energy in kcal, carbohydrate, protein and fat in g); serving sizes
-- are in g. Activity values are METs.
PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Patient data, synced with the server. The columns are in the order of the sync triggers.
CREATE TABLE Patient (PatientID TEXT PRIMARY KEY NOT NULL, TimeCreated TEXT, Firstname TEXT, Lastname TEXT, Initials TEXT, IDnr TEXT, BirthDate TEXT, IsFemale INTEGER, Address TEXT, City TEXT, ZipCode TEXT, State TEXT, Country TEXT, Email TEXT, PhoneHome TEXT, PhoneWork TEXT, PhoneCell TEXT, Comment TEXT, ServerUserName TEXT, Height REAL, InitialWeight REAL, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE DayDefinitionTime (DayDefinitionTimeID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, DayDefinitionID TEXT, StartHour INTEGER, StartMinute INTEGER, EndHour INTEGER, EndMinute INTEGER, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MeasureEvent (MeasureEventID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, DtTm TEXT, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE VarData (VarDataID TEXT PRIMARY KEY NOT NULL, MeasureEventID TEXT, VarID TEXT, Val REAL, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MealDefinition (MealDefinitionID TEXT PRIMARY KEY NOT NULL, MeasureEventID TEXT, DayDefinitionID TEXT, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MyDish (MyDishID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, Name TEXT, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MyDishData (MyDishDataID TEXT PRIMARY KEY NOT NULL, MealDefinitionID TEXT, MyDishID TEXT, Val REAL, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE FoodMyDishItem (FoodMyDishItemID TEXT PRIMARY KEY NOT NULL, MyDishID TEXT, FoodItemID TEXT, Val REAL, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE FoodData (FoodDataID TEXT PRIMARY KEY NOT NULL, MealDefinitionID TEXT, FoodItemID TEXT, FoodUnitID TEXT, Val REAL, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE PatientFoodItemFavourites (PatientFoodItemFavouritesID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, FoodItemID TEXT, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE Device (DeviceID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, TagName TEXT, DeviceInterfaceType INTEGER, DeviceType INTEGER, SerialNumber TEXT, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE DeviceMeasureEvent (DeviceMeasureEventID TEXT PRIMARY KEY NOT NULL, MeasureEventID TEXT, DeviceID TEXT, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MedicineRegime (MedicineRegimeID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, MedicineItemID TEXT, StartDate TEXT, EndDate TEXT, PrescriptionDate TEXT, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MedicineRegimeStructure (MedicineRegimeStructureID TEXT PRIMARY KEY NOT NULL, MedicineRegimeID TEXT, DayDefinitionID TEXT, WeekDayID TEXT, Value REAL, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MyMedicineData (MyMedicineDataID TEXT PRIMARY KEY NOT NULL, MeasureEventID TEXT, MedicineRegimeStructureID TEXT, Val REAL, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MyCustomMedicineData (MyCustomMedicineDataID TEXT PRIMARY KEY NOT NULL, MedicineItemID TEXT, MeasureEventID TEXT, Val REAL, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MedicineItemClass (MedicineItemClassID TEXT PRIMARY KEY NOT NULL, MedicineItemID TEXT, PatientID TEXT, Class INTEGER, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MyMetsData (MyMetsDataID TEXT PRIMARY KEY NOT NULL, MeasureEventID TEXT, MetsItemIntensityValueID TEXT, Value REAL, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MetsRegime (MetsRegimeID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, WeekDayID TEXT, MetsItemIntensityValueID TEXT, StartTime TEXT, Duration REAL, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MetsItemFavourites (MetsItemFavouritesID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, MetsItemID TEXT, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE BGClassification (BGClassificationID TEXT PRIMARY KEY NOT NULL, MeasureEventID TEXT, VarID TEXT, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE OutputVarGoal (OutputVarGoalID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, VarID TEXT, StartTime TEXT, InitialValue REAL, LowerLimit REAL, UpperLimit REAL, WeekRate REAL, LatestChangeDate TEXT, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE InputVarGoal (InputVarGoalID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, VarID TEXT, WeekDayID TEXT, DayRate REAL, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE Setting (SettingID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, SettingTypeID TEXT, Val REAL, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE LowerLimit (LowerLimitID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, LimitStateID TEXT, VarID TEXT, Val REAL, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE UpperLimit (UpperLimitID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, LimitStateID TEXT, VarID TEXT, Val REAL, RowState INTEGER NOT NULL DEFAULT 1, TS TEXT DEFAULT CURRENT_TIMESTAMP);

-- Local tables: the log of changes to send, the sync state and the reminders.
CREATE TABLE SqlLog (SqlStatements TEXT);
CREATE TABLE Sync (SyncID TEXT PRIMARY KEY NOT NULL, PatientID TEXT, InstallationNumber INTEGER, TS TEXT);
CREATE TABLE Reminder (ReminderID TEXT PRIMARY KEY NOT NULL, VarID TEXT, DtTm TEXT, RowState INTEGER NOT NULL DEFAULT 1);

-- Reference tables.
CREATE TABLE Unit (UnitID TEXT PRIMARY KEY NOT NULL, TagName TEXT NOT NULL, Decimals INTEGER NOT NULL DEFAULT 0);
CREATE TABLE Var (VarID TEXT PRIMARY KEY NOT NULL, TagName TEXT NOT NULL, UnitID TEXT);
CREATE TABLE SettingType (SettingTypeID TEXT PRIMARY KEY NOT NULL, TagName TEXT NOT NULL);
CREATE TABLE LimitState (LimitStateID TEXT PRIMARY KEY NOT NULL, TagName TEXT NOT NULL);
CREATE TABLE WeekDay (WeekDayID TEXT PRIMARY KEY NOT NULL, TagName TEXT NOT NULL);
CREATE TABLE DayDefinition (DayDefinitionID TEXT PRIMARY KEY NOT NULL, TagName TEXT NOT NULL, IsMeal INTEGER NOT NULL DEFAULT 0);
CREATE TABLE MedicineUnit (MedicineUnitID TEXT PRIMARY KEY NOT NULL, TagName TEXT);
CREATE TABLE MedicineItem (MedicineItemID TEXT PRIMARY KEY NOT NULL, TagName TEXT, Name TEXT, ColorA INTEGER, ColorR INTEGER, ColorG INTEGER, ColorB INTEGER);
CREATE TABLE MedicineSubstance (MedicineSubstanceID TEXT PRIMARY KEY NOT NULL, TagName TEXT, Name TEXT);
CREATE TABLE MedicineItemSubstance (MedicineItemSubstanceID TEXT PRIMARY KEY NOT NULL, MedicineItemID TEXT, MedicineSubstanceID TEXT, MedicineUnitID TEXT, Strength REAL);
CREATE TABLE FoodDatabase (FoodDatabaseID TEXT PRIMARY KEY NOT NULL, Name TEXT, TagName TEXT NOT NULL, Locale TEXT, DtTm TEXT, Version TEXT);
CREATE TABLE FoodGroup (FoodGroupID TEXT PRIMARY KEY NOT NULL, FoodDatabaseID TEXT, Name TEXT, TagName TEXT);
CREATE TABLE FoodSubGroup (FoodSubGroupID TEXT PRIMARY KEY NOT NULL, FoodGroupID TEXT, Name TEXT, TagName TEXT);
CREATE TABLE FoodItem (FoodItemID TEXT PRIMARY KEY NOT NULL, FoodSubGroupID TEXT, Name TEXT, TagName TEXT, ServeSize REAL);
CREATE TABLE FoodUnit (FoodUnitID TEXT PRIMARY KEY NOT NULL, Name TEXT, TagName TEXT NOT NULL);
CREATE TABLE FoodNutrition (FoodNutritionID TEXT PRIMARY KEY NOT NULL, FoodUnitID TEXT, Name TEXT, TagName TEXT NOT NULL);
CREATE TABLE FoodItemNutrition (FoodItemNutritionID TEXT PRIMARY KEY NOT NULL, FoodItemID TEXT, FoodNutritionID TEXT, Val REAL);
CREATE TABLE FoodItemUnit (FoodItemUnitID TEXT PRIMARY KEY NOT NULL, FoodItemID TEXT, FoodUnitID TEXT, Val REAL);
CREATE TABLE FoodOriginalCode (FoodOriginalCodeID TEXT PRIMARY KEY NOT NULL, FoodItemID TEXT, TagName TEXT);
CREATE TABLE MetsDatabase (MetsDatabaseID TEXT PRIMARY KEY NOT NULL, Name TEXT, TagName TEXT NOT NULL, Locale TEXT, DtTm TEXT);
CREATE TABLE MetsTypeGroup (MetsTypeGroupID TEXT PRIMARY KEY NOT NULL, MetsDatabaseID TEXT, Name TEXT, TagName TEXT);
CREATE TABLE MetsItem (MetsItemID TEXT PRIMARY KEY NOT NULL, Name TEXT, TagName TEXT);
CREATE TABLE MetsTypeGroupMetsItem (MetsTypeGroupMetsItemID TEXT PRIMARY KEY NOT NULL, MetsTypeGroupID TEXT, MetsItemID TEXT);
CREATE TABLE MetsItemIntensity (MetsItemIntensityID TEXT PRIMARY KEY NOT NULL, Name TEXT, TagName TEXT);
CREATE TABLE MetsItemIntensityValue (MetsItemIntensityValueID TEXT PRIMARY KEY NOT NULL, MetsItemID TEXT, MetsItemIntensityID TEXT, Val REAL);

INSERT INTO Unit VALUES
('01000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'KG', 1),
('01000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'GRAM', 0),
('01000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'LBS', 1),
('01000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'MMOLL', 1),
('01000005-3b6f-11ee-9f61-0b5e0f4d2a71', 'MGDL', 0),
('01000006-3b6f-11ee-9f61-0b5e0f4d2a71', 'PASCAL', 0),
('01000007-3b6f-11ee-9f61-0b5e0f4d2a71', 'MMHG', 0),
('01000008-3b6f-11ee-9f61-0b5e0f4d2a71', 'BPM', 0),
('01000009-3b6f-11ee-9f61-0b5e0f4d2a71', 'CM', 0),
('0100000a-3b6f-11ee-9f61-0b5e0f4d2a71', 'METRE', 2),
('0100000b-3b6f-11ee-9f61-0b5e0f4d2a71', 'MGRAM', 0),
('0100000c-3b6f-11ee-9f61-0b5e0f4d2a71', 'MICROGRAM', 0),
('0100000d-3b6f-11ee-9f61-0b5e0f4d2a71', 'SUM', 0),
('0100000e-3b6f-11ee-9f61-0b5e0f4d2a71', 'KCAL', 0),
('0100000f-3b6f-11ee-9f61-0b5e0f4d2a71', 'U', 1),
('01000010-3b6f-11ee-9f61-0b5e0f4d2a71', 'DIMLESS', 0),
('01000011-3b6f-11ee-9f61-0b5e0f4d2a71', 'MMOLMOL', 0);

-- Each Var is stored in the unit that the app's conversions start from (blood pressure in Pa).
INSERT INTO Var SELECT v.column1, v.column2, Unit.UnitID FROM (VALUES
('02000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'WEIGHT', 'KG'),
('02000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'PEDOMETERSTEPS', 'SUM'),
('02000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'BGFASTING', 'MMOLL'),
('02000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'BGNONSPECIFIED', 'MMOLL'),
('02000005-3b6f-11ee-9f61-0b5e0f4d2a71', 'BGPREPRANDIAL', 'MMOLL'),
('02000006-3b6f-11ee-9f61-0b5e0f4d2a71', 'BGPOSTPRANDIAL', 'MMOLL'),
('02000007-3b6f-11ee-9f61-0b5e0f4d2a71', 'BPSYS', 'PASCAL'),
('02000008-3b6f-11ee-9f61-0b5e0f4d2a71', 'BPDIA', 'PASCAL'),
('02000009-3b6f-11ee-9f61-0b5e0f4d2a71', 'PULSE', 'BPM'),
('0200000a-3b6f-11ee-9f61-0b5e0f4d2a71', 'INSULIN', 'U'),
('0200000b-3b6f-11ee-9f61-0b5e0f4d2a71', 'BGALL', 'MMOLL'),
('0200000c-3b6f-11ee-9f61-0b5e0f4d2a71', 'ENERC_KCAL', 'KCAL'),
('0200000d-3b6f-11ee-9f61-0b5e0f4d2a71', 'EXERCISEENERGY', 'KCAL'),
('0200000e-3b6f-11ee-9f61-0b5e0f4d2a71', 'HDL', 'MMOLL'),
('0200000f-3b6f-11ee-9f61-0b5e0f4d2a71', 'LDL', 'MMOLL'),
('02000010-3b6f-11ee-9f61-0b5e0f4d2a71', 'TOTCHOLESTEROL', 'MMOLL'),
('02000011-3b6f-11ee-9f61-0b5e0f4d2a71', 'TRIGLY', 'MMOLL'),
('02000012-3b6f-11ee-9f61-0b5e0f4d2a71', 'HBA1C', 'MMOLMOL')) v
JOIN Unit ON Unit.TagName = v.column3;

-- The types of the patient's settings. COUNTRY_DATABASE_SELECTION, DIABETES_TYPE and
-- REQUIRES_INSULIN come with the patient (from the server, or created with the debug patient).
INSERT INTO SettingType VALUES
('03000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'STRIDELENGTH'),
('03000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'PEDOMETERSENSITIVITY'),
('03000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'ISPEDOMETERACTIVATED'),
('03000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'MACRONUTRIENTDISTRIBUTION_C_PERCENTAGE'),
('03000005-3b6f-11ee-9f61-0b5e0f4d2a71', 'MACRONUTRIENTDISTRIBUTION_F_PERCENTAGE'),
('03000006-3b6f-11ee-9f61-0b5e0f4d2a71', 'MACRONUTRIENTDISTRIBUTION_P_PERCENTAGE'),
('03000007-3b6f-11ee-9f61-0b5e0f4d2a71', 'WEIGHTTRENDALERT_RECENTINTERVAL_LENGTH'),
('03000008-3b6f-11ee-9f61-0b5e0f4d2a71', 'WEIGHTTRENDALERT_OLDINTERVAL_LENGTH'),
('03000009-3b6f-11ee-9f61-0b5e0f4d2a71', 'WEIGHTTRENDALERT_ENABLED'),
('0300000a-3b6f-11ee-9f61-0b5e0f4d2a71', 'FBGTRENDALERT_RECENTINTERVAL_LENGTH'),
('0300000b-3b6f-11ee-9f61-0b5e0f4d2a71', 'FBGTRENDALERT_OLDINTERVAL_LENGTH'),
('0300000c-3b6f-11ee-9f61-0b5e0f4d2a71', 'FBGTRENDALERT_ENABLED'),
('0300000d-3b6f-11ee-9f61-0b5e0f4d2a71', 'BPTRENDALERT_RECENTINTERVAL_LENGTH'),
('0300000e-3b6f-11ee-9f61-0b5e0f4d2a71', 'BPTRENDALERT_OLDINTERVAL_LENGTH'),
('0300000f-3b6f-11ee-9f61-0b5e0f4d2a71', 'BPTRENDALERT_ENABLED'),
('03000010-3b6f-11ee-9f61-0b5e0f4d2a71', 'HYPONUMBERALERT_NUMBER_UPPER_LIMIT'),
('03000011-3b6f-11ee-9f61-0b5e0f4d2a71', 'HYPONUMBERALERT_DETECTION_INTERVAL'),
('03000012-3b6f-11ee-9f61-0b5e0f4d2a71', 'HYPONUMBERALERT_ENABLED'),
('03000013-3b6f-11ee-9f61-0b5e0f4d2a71', 'HYPERNUMBERALERT_NUMBER_UPPER_LIMIT'),
('03000014-3b6f-11ee-9f61-0b5e0f4d2a71', 'HYPERNUMBERALERT_DETECTION_INTERVAL'),
('03000015-3b6f-11ee-9f61-0b5e0f4d2a71', 'HYPERNUMBERALERT_ENABLED'),
('03000016-3b6f-11ee-9f61-0b5e0f4d2a71', 'MEDICINEADHERENCEALERT_NOUSAGE_PERIOD'),
('03000017-3b6f-11ee-9f61-0b5e0f4d2a71', 'MEDICINEADHERENCEALERT_ENABLED'),
('03000018-3b6f-11ee-9f61-0b5e0f4d2a71', 'TOTALUSEALERT_NOUSAGE_PERIOD'),
('03000019-3b6f-11ee-9f61-0b5e0f4d2a71', 'TOTALUSEALERT_ENABLED'),
('0300001a-3b6f-11ee-9f61-0b5e0f4d2a71', 'FBG_READING_FREQUENCY'),
('0300001b-3b6f-11ee-9f61-0b5e0f4d2a71', 'FBG_NUMBEROFREADINGS'),
('0300001c-3b6f-11ee-9f61-0b5e0f4d2a71', 'PREBG_READING_FREQUENCY'),
('0300001d-3b6f-11ee-9f61-0b5e0f4d2a71', 'PREBG_NUMBEROFREADINGS'),
('0300001e-3b6f-11ee-9f61-0b5e0f4d2a71', 'POSTBG_READING_FREQUENCY'),
('0300001f-3b6f-11ee-9f61-0b5e0f4d2a71', 'POSTBG_NUMBEROFREADINGS'),
('03000020-3b6f-11ee-9f61-0b5e0f4d2a71', 'NONSPECBG_READING_FREQUENCY'),
('03000021-3b6f-11ee-9f61-0b5e0f4d2a71', 'NONSPECBG_NUMBEROFREADINGS'),
('03000022-3b6f-11ee-9f61-0b5e0f4d2a71', 'WEIGHT_READING_FREQUENCY'),
('03000023-3b6f-11ee-9f61-0b5e0f4d2a71', 'WEIGHT_NUMBEROFREADINGS'),
('03000024-3b6f-11ee-9f61-0b5e0f4d2a71', 'BP_READING_FREQUENCY'),
('03000025-3b6f-11ee-9f61-0b5e0f4d2a71', 'BP_NUMBEROFREADINGS'),
('03000026-3b6f-11ee-9f61-0b5e0f4d2a71', 'FOOD_READING_FREQUENCY'),
('03000027-3b6f-11ee-9f61-0b5e0f4d2a71', 'FOOD_NUMBEROFREADINGS'),
('03000028-3b6f-11ee-9f61-0b5e0f4d2a71', 'HYPEREVENTALERT_ENABLED'),
('03000029-3b6f-11ee-9f61-0b5e0f4d2a71', 'HYPOEVENTALERT_ENABLED');

INSERT INTO LimitState VALUES
('04000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'CRITICAL'),
('04000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'SUBSTANTIAL'),
('04000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'MILD'),
('04000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'NORMAL');

INSERT INTO WeekDay VALUES
('05000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'MONDAY'),
('05000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'TUESDAY'),
('05000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'WEDNESDAY'),
('05000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'THURSDAY'),
('05000005-3b6f-11ee-9f61-0b5e0f4d2a71', 'FRIDAY'),
('05000006-3b6f-11ee-9f61-0b5e0f4d2a71', 'SATURDAY'),
('05000007-3b6f-11ee-9f61-0b5e0f4d2a71', 'SUNDAY');

INSERT INTO DayDefinition VALUES
('06000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'DAYDEFINITION_BREAKFAST', 1),
('06000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'DAYDEFINITION_LUNCH', 1),
('06000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'DAYDEFINITION_DINNER', 1),
('06000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'DAYDEFINITION_SNACK', 1),
('06000005-3b6f-11ee-9f61-0b5e0f4d2a71', 'DAYDEFINITION_NIGHT', 0);

-- The unit of the example medicines' substances (a fixed id in the debug patient's seed).
INSERT INTO MedicineUnit VALUES ('ea751da2-5f21-11e2-a843-389648a87346', 'MGRAM');

INSERT INTO FoodUnit VALUES
('07000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'g', 'GRAM'),
('07000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'portion', 'PORTION');

INSERT INTO FoodNutrition VALUES
('08000001-3b6f-11ee-9f61-0b5e0f4d2a71', NULL, 'Energy', 'ENERC_KCAL'),
('08000002-3b6f-11ee-9f61-0b5e0f4d2a71', '07000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'Carbohydrate', 'CHOCDF'),
('08000003-3b6f-11ee-9f61-0b5e0f4d2a71', '07000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'Protein', 'PROCNT'),
('08000004-3b6f-11ee-9f61-0b5e0f4d2a71', '07000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'Fat', 'FAT');

-- A child's tag is its own code followed by its parent's tag. NODATABASE holds the pure
-- macronutrients that the food page offers beside the food groups.
INSERT INTO FoodDatabase VALUES
('10000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'Macronutrients', 'NODATABASE', NULL, '2023-08-01 00:00:00', '1'),
('10000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'Livsmedel', 'FOOD_SV_SE', 'sv-SE', '2023-08-01 00:00:00', '1'),
('10000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'Composition of foods', 'COF_IDS_2002', 'en-UK', '2023-08-01 00:00:00', '1');

INSERT INTO FoodGroup SELECT v.column1, FoodDatabase.FoodDatabaseID, v.column2, v.column3 || '_' || FoodDatabase.TagName FROM (VALUES
('11000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'Macronutrients', 'NOGROUP', 'NODATABASE'),
('11000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'Bröd och spannmål', 'BREAD', 'FOOD_SV_SE'),
('11000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'Mejeriprodukter', 'DAIRY', 'FOOD_SV_SE'),
('11000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'Frukt och grönsaker', 'FRUITVEG', 'FOOD_SV_SE'),
('11000005-3b6f-11ee-9f61-0b5e0f4d2a71', 'Kött och fisk', 'MEATFISH', 'FOOD_SV_SE'),
('11000006-3b6f-11ee-9f61-0b5e0f4d2a71', 'Bread and cereals', 'BREAD', 'COF_IDS_2002'),
('11000007-3b6f-11ee-9f61-0b5e0f4d2a71', 'Milk and milk products', 'DAIRY', 'COF_IDS_2002'),
('11000008-3b6f-11ee-9f61-0b5e0f4d2a71', 'Fruit and vegetables', 'FRUITVEG', 'COF_IDS_2002'),
('11000009-3b6f-11ee-9f61-0b5e0f4d2a71', 'Meat and fish', 'MEATFISH', 'COF_IDS_2002')) v
JOIN FoodDatabase ON FoodDatabase.TagName = v.column4;

-- One sub group a group, with the group's name.
INSERT INTO FoodSubGroup SELECT '12' || substr(FoodGroupID, 3), FoodGroupID, Name,
  (CASE TagName WHEN 'NOGROUP_NODATABASE' THEN 'NOSUBGROUP' ELSE 'ALL' END) || '_' || TagName FROM FoodGroup;

-- Foods: sub group, code, name, serving, energy, carbohydrate, protein, fat.
CREATE TEMP TABLE Food (SubGroup TEXT, Code TEXT, Name TEXT, ServeSize REAL, Kcal REAL, Carbohydrate REAL, Protein REAL, Fat REAL);
INSERT INTO Food VALUES
('NOSUBGROUP_NOGROUP_NODATABASE', 'CHOCDF', 'Carbohydrate', 10, 406.3, 100, 0, 0),
('NOSUBGROUP_NOGROUP_NODATABASE', 'PROCNT', 'Protein', 10, 406.3, 0, 100, 0),
('NOSUBGROUP_NOGROUP_NODATABASE', 'FAT', 'Fat', 10, 884.3, 0, 0, 100),
('NOSUBGROUP_NOGROUP_NODATABASE', 'WATER', 'Water', 100, 0, 0, 0, 0),
('ALL_BREAD_FOOD_SV_SE', 'CRISPBREAD', 'Knäckebröd, fullkorn', 12, 334, 57.3, 9.4, 1.7),
('ALL_BREAD_FOOD_SV_SE', 'RYEBREAD', 'Rågbröd', 40, 230, 42.0, 6.6, 2.4),
('ALL_BREAD_FOOD_SV_SE', 'OATS', 'Havregryn', 40, 369, 58.7, 13.0, 7.0),
('ALL_DAIRY_FOOD_SV_SE', 'MILK15', 'Mellanmjölk 1,5 % fett', 200, 46, 4.8, 3.5, 1.5),
('ALL_DAIRY_FOOD_SV_SE', 'SOURMILK3', 'Filmjölk 3 % fett', 200, 60, 4.0, 3.3, 3.0),
('ALL_DAIRY_FOOD_SV_SE', 'CHEESE28', 'Hårdost 28 % fett', 10, 356, 0, 26.0, 28.0),
('ALL_FRUITVEG_FOOD_SV_SE', 'APPLE', 'Äpple', 150, 52, 11.4, 0.3, 0.2),
('ALL_FRUITVEG_FOOD_SV_SE', 'BANANA', 'Banan', 120, 94, 20.9, 1.1, 0.3),
('ALL_FRUITVEG_FOOD_SV_SE', 'POTATOBOILED', 'Potatis, kokt', 150, 76, 16.0, 1.9, 0.1),
('ALL_MEATFISH_FOOD_SV_SE', 'CHICKENFILLET', 'Kycklingbröstfilé, rå', 125, 105, 0, 23.5, 1.2),
('ALL_MEATFISH_FOOD_SV_SE', 'SALMON', 'Lax, odlad, rå', 125, 197, 0, 20.0, 13.0),
('ALL_MEATFISH_FOOD_SV_SE', 'MEATBALLS', 'Köttbullar, stekta', 100, 230, 8.5, 14.0, 15.5),
('ALL_BREAD_COF_IDS_2002', 'BREADWHOLEMEAL', 'Bread, wholemeal', 36, 217, 42.0, 9.4, 2.5),
('ALL_BREAD_COF_IDS_2002', 'BREADWHITE', 'Bread, white', 36, 219, 46.1, 7.9, 1.6),
('ALL_BREAD_COF_IDS_2002', 'OATS', 'Porridge oats, raw', 40, 375, 66.0, 11.2, 9.2),
('ALL_DAIRY_COF_IDS_2002', 'MILKSEMI', 'Milk, semi-skimmed', 200, 46, 4.7, 3.4, 1.7),
('ALL_DAIRY_COF_IDS_2002', 'YOGHURT', 'Yoghurt, low fat, plain', 150, 56, 7.5, 4.8, 1.0),
('ALL_DAIRY_COF_IDS_2002', 'CHEDDAR', 'Cheese, Cheddar', 30, 416, 0.1, 25.4, 34.9),
('ALL_FRUITVEG_COF_IDS_2002', 'APPLE', 'Apples, eating, raw', 112, 47, 11.8, 0.4, 0.1),
('ALL_FRUITVEG_COF_IDS_2002', 'BANANA', 'Bananas', 100, 95, 23.2, 1.2, 0.3),
('ALL_FRUITVEG_COF_IDS_2002', 'POTATOBOILED', 'Potatoes, old, boiled', 175, 72, 17.0, 1.8, 0.1),
('ALL_MEATFISH_COF_IDS_2002', 'CHICKENBREAST', 'Chicken breast, grilled, without skin', 130, 148, 0, 32.0, 2.2),
('ALL_MEATFISH_COF_IDS_2002', 'SALMON', 'Salmon, raw', 110, 180, 0, 20.2, 11.0),
('ALL_MEATFISH_COF_IDS_2002', 'BEEFMINCE', 'Beef mince, stewed', 140, 209, 0, 21.8, 13.5);

INSERT INTO FoodItem SELECT printf('13%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Food.rowid), FoodSubGroup.FoodSubGroupID, Food.Name,
  Food.Code || '_' || Food.SubGroup, Food.ServeSize FROM Food JOIN FoodSubGroup ON FoodSubGroup.TagName = Food.SubGroup ORDER BY Food.rowid;
INSERT INTO FoodItemNutrition SELECT printf('14%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Food.rowid * 16 + FoodNutrition.rowid),
  printf('13%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Food.rowid), FoodNutrition.FoodNutritionID,
  CASE FoodNutrition.TagName WHEN 'ENERC_KCAL' THEN Food.Kcal WHEN 'CHOCDF' THEN Food.Carbohydrate WHEN 'PROCNT' THEN Food.Protein ELSE Food.Fat END
  FROM Food, FoodNutrition ORDER BY Food.rowid, FoodNutrition.rowid;
-- A portion of each food is its serving; the macronutrients are given in g only.
INSERT INTO FoodItemUnit SELECT printf('15%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Food.rowid), printf('13%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Food.rowid),
  FoodUnit.FoodUnitID, Food.ServeSize FROM Food JOIN FoodUnit ON FoodUnit.TagName = 'PORTION'
  WHERE Food.SubGroup != 'NOSUBGROUP_NOGROUP_NODATABASE' ORDER BY Food.rowid;
INSERT INTO FoodOriginalCode SELECT printf('16%06x-3b6f-11ee-9f61-0b5e0f4d2a71', rowid), printf('13%06x-3b6f-11ee-9f61-0b5e0f4d2a71', rowid), Code
  FROM Food ORDER BY rowid;

INSERT INTO MetsDatabase VALUES
('20000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'Aktiviteter', 'SPORTS_V3_SV_SE', 'sv-SE', '2023-08-01 00:00:00'),
('20000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'Activities', 'SPORTS_V3_EN_UK', 'en-UK', '2023-08-01 00:00:00');

INSERT INTO MetsTypeGroup SELECT v.column1, MetsDatabase.MetsDatabaseID, v.column2, v.column3 || '_' || MetsDatabase.TagName FROM (VALUES
('21000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'Gång och löpning', 'WALKRUN', 'SPORTS_V3_SV_SE'),
('21000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'Cykel, simning och skidor', 'ENDURANCE', 'SPORTS_V3_SV_SE'),
('21000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'Hem och fritid', 'HOMELEISURE', 'SPORTS_V3_SV_SE'),
('21000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'Walking and running', 'WALKRUN', 'SPORTS_V3_EN_UK'),
('21000005-3b6f-11ee-9f61-0b5e0f4d2a71', 'Cycling, swimming and sports', 'ENDURANCE', 'SPORTS_V3_EN_UK'),
('21000006-3b6f-11ee-9f61-0b5e0f4d2a71', 'Home and leisure', 'HOMELEISURE', 'SPORTS_V3_EN_UK')) v
JOIN MetsDatabase ON MetsDatabase.TagName = v.column4;

INSERT INTO MetsItemIntensity VALUES
('23000001-3b6f-11ee-9f61-0b5e0f4d2a71', 'Lätt', 'LIGHT_SV_SE'),
('23000002-3b6f-11ee-9f61-0b5e0f4d2a71', 'Måttlig', 'MODERATE_SV_SE'),
('23000003-3b6f-11ee-9f61-0b5e0f4d2a71', 'Hård', 'VIGOROUS_SV_SE'),
('23000004-3b6f-11ee-9f61-0b5e0f4d2a71', 'Light', 'LIGHT_EN_UK'),
('23000005-3b6f-11ee-9f61-0b5e0f4d2a71', 'Moderate', 'MODERATE_EN_UK'),
('23000006-3b6f-11ee-9f61-0b5e0f4d2a71', 'Vigorous', 'VIGOROUS_EN_UK');

-- Activities: type group, code, name, METs at light, moderate and vigorous effort (none where
-- the activity has no such level), from the Compendium of Physical Activities.
CREATE TEMP TABLE Mets (TypeGroup TEXT, Code TEXT, Name TEXT, Light REAL, Moderate REAL, Vigorous REAL);
INSERT INTO Mets VALUES
('WALKRUN_SPORTS_V3_SV_SE', 'WALKING', 'Promenad', 2.8, 3.5, 5.0),
('WALKRUN_SPORTS_V3_SV_SE', 'RUNNING', 'Löpning', 8.3, 9.8, 11.8),
('ENDURANCE_SPORTS_V3_SV_SE', 'CYCLING', 'Cykling', 4.0, 6.8, 10.0),
('ENDURANCE_SPORTS_V3_SV_SE', 'SWIMMING', 'Simning', 5.8, NULL, 9.8),
('ENDURANCE_SPORTS_V3_SV_SE', 'SKIING', 'Längdskidåkning', 6.8, 9.0, 12.5),
('HOMELEISURE_SPORTS_V3_SV_SE', 'GARDENING', 'Trädgårdsarbete', NULL, 3.8, NULL),
('HOMELEISURE_SPORTS_V3_SV_SE', 'CLEANING', 'Städning', 2.3, 3.5, NULL),
('HOMELEISURE_SPORTS_V3_SV_SE', 'DANCING', 'Dans', 3.0, 5.5, 7.3),
('WALKRUN_SPORTS_V3_EN_UK', 'WALKING', 'Walking', 2.8, 3.5, 5.0),
('WALKRUN_SPORTS_V3_EN_UK', 'RUNNING', 'Running', 8.3, 9.8, 11.8),
('ENDURANCE_SPORTS_V3_EN_UK', 'CYCLING', 'Cycling', 4.0, 6.8, 10.0),
('ENDURANCE_SPORTS_V3_EN_UK', 'SWIMMING', 'Swimming', 5.8, NULL, 9.8),
('ENDURANCE_SPORTS_V3_EN_UK', 'FOOTBALL', 'Football', NULL, 7.0, 10.0),
('HOMELEISURE_SPORTS_V3_EN_UK', 'GARDENING', 'Gardening', NULL, 3.8, NULL),
('HOMELEISURE_SPORTS_V3_EN_UK', 'CLEANING', 'Housework', 2.3, 3.5, NULL),
('HOMELEISURE_SPORTS_V3_EN_UK', 'DANCING', 'Dancing', 3.0, 5.5, 7.3);

INSERT INTO MetsItem SELECT printf('22%06x-3b6f-11ee-9f61-0b5e0f4d2a71', rowid), Name, Code || '_' || TypeGroup FROM Mets ORDER BY rowid;
INSERT INTO MetsTypeGroupMetsItem SELECT printf('25%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Mets.rowid), MetsTypeGroup.MetsTypeGroupID,
  printf('22%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Mets.rowid) FROM Mets JOIN MetsTypeGroup ON MetsTypeGroup.TagName = Mets.TypeGroup ORDER BY Mets.rowid;
-- An intensity belongs to the language of the activity's type group (the tags' last five letters).
INSERT INTO MetsItemIntensityValue SELECT printf('24%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Mets.rowid * 16 + MetsItemIntensity.rowid),
  printf('22%06x-3b6f-11ee-9f61-0b5e0f4d2a71', Mets.rowid), MetsItemIntensity.MetsItemIntensityID, v.Val
  FROM Mets
  JOIN (SELECT Mets.rowid AS Id, 'LIGHT' AS Level, Light AS Val FROM Mets UNION ALL SELECT Mets.rowid, 'MODERATE', Moderate FROM Mets
    UNION ALL SELECT Mets.rowid, 'VIGOROUS', Vigorous FROM Mets) v ON v.Id = Mets.rowid AND v.Val IS NOT NULL
  JOIN MetsItemIntensity ON MetsItemIntensity.TagName = v.Level || '_' || substr(Mets.TypeGroup, -5)
  ORDER BY Mets.rowid, MetsItemIntensity.rowid;
