package com.example.humantechnology.net

/**
 * Supabase 连接配置。请将 URL 与 anon publishable key 替换为你项目的实际值。
 */
object RemoteConfig {
    /**
     * The system property [URL_PROPERTY] points the app at another server (the stand-in in stubs/ on
     * this machine); without it the project's own URL is used.
     */
    val SUPABASE_URL: String get() = System.getProperty(URL_PROPERTY) ?: "https://project.supabase.example"
    const val URL_PROPERTY = "humantechnology.supabase.url"
    const val SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"

}
