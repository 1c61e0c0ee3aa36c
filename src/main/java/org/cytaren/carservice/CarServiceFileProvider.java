/*
 * Subclass of FileProvider with no added behaviour, used as the app's provider.
 */
package org.cytaren.carservice;

import androidx.core.content.FileProvider;

public class CarServiceFileProvider extends FileProvider {}
