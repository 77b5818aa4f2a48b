package com.mirabex.tunekast3.activities;

/**
 * A child activity that closes itself, for example after an animation.
 */
public interface ResponsibleForClose
{
	void closeActivity();
}
