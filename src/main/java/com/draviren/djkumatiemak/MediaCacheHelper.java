package com.draviren.djkumatiemak;

/**
 * A service that keeps downloaded media in a cache; the screens hold the bound one under this type.
 */
public interface MediaCacheHelper {
}
