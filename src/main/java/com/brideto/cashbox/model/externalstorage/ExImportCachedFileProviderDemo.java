package com.brideto.cashbox.model.externalstorage;

import v2.CachedFileProvider;

/**
 * Adds nothing to CachedFileProvider; all of its behaviour is inherited.
 */
public class ExImportCachedFileProviderDemo extends CachedFileProvider {
}
