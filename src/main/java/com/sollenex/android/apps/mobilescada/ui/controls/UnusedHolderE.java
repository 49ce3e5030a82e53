/*
 * Empty final class with no fields, methods or other members.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

public final class UnusedHolderE {}
