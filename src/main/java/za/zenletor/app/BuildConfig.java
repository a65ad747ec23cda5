package za.zenletor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "za.zenletor.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "2.0.2-auto-refresh";
    public static final String UPDATE_FEED_URL = "https://updates.example/updates/v1/android/stable.json";
    public static final String UPDATE_ARTIFACT_ORIGIN = "https://updates.example";
    public static final String UPDATE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAnIc72E6vWEWefJ6qw0jAmcVOAr6kQwQ0uAPD6KMlviQHlT1Itw3NL4KBj5Mti0HYBTk7fyxTPxXgKW8fUrr+GePxrCnqyZs2PXpc1E6Svl2xTR7F2h10zc4IfLO07buyiJv9N1uOk+JeZbIT6Fs1pjbMnXeGuPWmozAjD8543EtxML8Ra7ML35qpXD0r/91kwQNSWrnr4M0WGCUyYXvLtrtzhOZO30w9OgS9TSgtijdQqVhKVQ7RVtAg9E8qK0q8ZQqN48pPEtDDSECgwLPVPaNx4Lnt54SFfN1Hwg97H9J557FlGX14RleWehr+IHU/MYF6ouFFyPZhaLVW2zJe51NxBRPMaIXV/vKRDpcOO5OjGNK+8op0AmHrc3IPdyT+RyI4hMDy6SclsbZZFaKoWN3xxKJLzFbACYShZyvIo/gfnCqG07mzQ3Z92VlOQGHhxm8YtpuOKbfP1LOOo/viJQsflonhs4ghbEGPCcGdQZbOZ6/NoWkVTxWgi4etrhwnAgMBAAE=";
}
