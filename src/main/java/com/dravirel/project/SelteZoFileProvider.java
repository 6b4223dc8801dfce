/*
 * Subclasses FileProvider unchanged, inheriting all of its behaviour and configuration.
 */
package com.dravirel.project;

import androidx.core.content.FileProvider;

public class SelteZoFileProvider extends FileProvider {
}
