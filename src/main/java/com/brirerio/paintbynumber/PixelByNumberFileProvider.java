/*
 * FileProvider subclass that @Keep protects from shrinking; it adds no behavior.
 */
package com.brirerio.paintbynumber;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

@Keep
public class PixelByNumberFileProvider extends FileProvider {
}
