package co.mz.inovatis.edcdemo;

public final class BuildConfig {
}
