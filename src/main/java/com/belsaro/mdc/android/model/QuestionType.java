package com.belsaro.mdc.android.model;

/**
 * Marker for the question types. Question implements it; no caller reads a member of it, so it
 * declares none.
 */
public interface QuestionType {
}
