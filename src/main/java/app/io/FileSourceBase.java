/*
 * Public subclass of FeatureFlags whose package-private constructor hands the SourceStream
 * straight up.
 */
package app.io;

public class FileSourceBase extends FeatureFlags {

    FileSourceBase(SourceStream source) {
        super(source);
    }
}
