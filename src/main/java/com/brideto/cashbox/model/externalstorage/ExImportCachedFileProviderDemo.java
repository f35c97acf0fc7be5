package com.brideto.cashbox.model.externalstorage;

/**
 * Adds nothing to ShareFileProvider; all of its behaviour is inherited.
 */
public class ExImportCachedFileProviderDemo extends ShareFileProvider {
}
