/*
 * Kinds of system setup that Configuration subclasses report through getSystemConfiguration.
 */
package com.elrora.configuration;

public enum SystemConfigurations {
    ClinicalStudy, Demo, Minisystem, MinisystemClinic;
}
