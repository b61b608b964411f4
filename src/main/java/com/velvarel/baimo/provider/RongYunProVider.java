/*
 * A second empty FileProvider subclass that adds no behavior of its own.
 */
package com.velvarel.baimo.provider;

import androidx.core.content.FileProvider;

public class RongYunProVider extends FileProvider {
}
