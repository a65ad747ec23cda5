/*
 * Declares an empty public final class with no fields or methods.
 */
package za.zenletor.app;

public final class UpdateInstaller$$ExternalSyntheticApiModelOutline0 {}
