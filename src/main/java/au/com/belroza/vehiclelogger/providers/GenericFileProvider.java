/*
 * Exposes the support library FileProvider, unchanged, under an app-owned class name.
 */
package au.com.belroza.vehiclelogger.providers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
