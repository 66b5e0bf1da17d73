package com.elrora.data;

public final class R {

    public static final class string {
        public static final int mmol = 2131034124;
        public static final int mgdl = 2131034125;
        public static final int min = 2131034122;
        public static final int kcal = 2131034121;
        public static final int bp_type_diastolic_rem = 2131034154;
        public static final int bp_type_diastolic = 2131034153;
        public static final int bp_type_puls_rem = 2131034156;
        public static final int bp_type_puls = 2131034155;
        public static final int unknown_device = 2131034120;
        public static final int bgmeter_device = 2131034118;
        public static final int bpmeter_device = 2131034119;
        public static final int unknown_interface = 2131034117;
        public static final int bluetooth_interface = 2131034116;
        public static final int minute = 2131034123;
        public static final int gram = 2131034127;
        public static final int macronutrient_water = 2131034115;
        public static final int macronutrient_fat = 2131034114;
        public static final int macronutrient_protien = 2131034113;
        public static final int macronutrient_carb = 2131034112;
        /**
         * Weight
         */
        public static final int weight_type = 2131034141;
        public static final int kg = 2131034130;
        public static final int lbs = 2131034138;
        /**
         * Steps
         */
        public static final int steps = 2131034142;
        /**
         * Blood Glucose
         */
        public static final int bg_type_night = 2131034145;
        public static final int bg_type_night_rem = 2131034146;
        /**
         *    BP Measurement
         */
        public static final int bp_type_systolic = 2131034151;
        public static final int bp_type_systolic_rem = 2131034152;
        public static final int µg = 2131034133;
        public static final int U = 2131034137;
        public static final int meter = 2131034135;
        public static final int percent = 2131034134;
        public static final int pascal = 2131034139;
        public static final int emptyUnit = 2131034140;
        public static final int cm = 2131034131;
        public static final int kilometer = 2131034136;
        public static final int mg = 2131034132;
        public static final int beats_Per_Minute = 2131034128;
        public static final int mmHg = 2131034129;
        public static final int search = 2131034126;
        public static final int insulin_type = 2131034157;
        public static final int allbg_type = 2131034158;
        public static final int food_energy_type = 2131034159;
        public static final int exercise_energy_type = 2131034160;
        public static final int ps_very_low = 2131034161;
        public static final int ps_low = 2131034162;
        public static final int ps_medium = 2131034163;
        public static final int ps_high = 2131034164;
        public static final int ps_very_high = 2131034165;
        public static final int ep_week_day_mo = 2131034166;
        public static final int ep_week_day_tu = 2131034167;
        public static final int ep_week_day_we = 2131034168;
        public static final int ep_week_day_th = 2131034169;
        public static final int ep_week_day_fr = 2131034170;
        public static final int ep_week_day_sa = 2131034171;
        public static final int ep_week_day_su = 2131034172;
        /**
         * PedometerSteps
         */
        public static final int pedometer_patient_feedback_1 = 2131034173;
        /**
         * SetPreprandialBG
         */
        public static final int prebg_patient_feedback_1 = 2131034174;
        public static final int prebg_patient_feedback_2 = 2131034175;
        public static final int prebg_patient_feedback_3 = 2131034176;
        /**
         * SetPostprandialBG
         */
        public static final int postbg_patient_feedback_1 = 2131034177;
        public static final int postbg_patient_feedback_2 = 2131034178;
        /**
         * allBG
         */
        public static final int allbg_hypoglycemiamild_feedback_firstreading = 2131034179;
        public static final int allbg_hypoglycemiamild_feedback_secondreading = 2131034180;
        public static final int allbg_hyperglycemia_feedback = 2131034181;
        /**
         * weight calculation
         */
        public static final int weight_approaching_goal = 2131034182;
        public static final int weight_too_far_from_goal = 2131034183;
        /**
         * Feedback weekly checks
         */
        public static final int food_patient_feedback_1 = 2131034184;
        public static final int totalactivity_patient_feedback_1 = 2131034185;
        public static final int exercise_feedback_title = 2131034186;
        /*
         * Titles
         */
        public static final int pedometer_feedback_title = 2131034187;
        public static final int food_feedback_title = 2131034188;
        public static final int weight_feedback_title = 2131034189;
        public static final int bg_feedback_title = 2131034190;
        public static final int allbg_hypoglycemiamild_feedback_title = 2131034191;
        public static final int allbg_hyperglycemiamild_feedback_title = 2131034192;

        public static final int bg_type_fasting = 2131034143;
        public static final int bg_type_fasting_rem = 2131034144;
        public static final int bg_type_pre_prandial = 2131034147;
        public static final int bg_type_pre_prandial_rem = 2131034148;
        public static final int bg_type_post_prandial = 2131034149;
        public static final int bg_type_post_prandial_rem = 2131034150;
    }
}
