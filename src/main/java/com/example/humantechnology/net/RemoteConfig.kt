package com.example.humantechnology.net

/**
 * Supabase 连接配置。请将 URL 与 anon publishable key 替换为你项目的实际值。
 */
object RemoteConfig {
    /**
     * Compile-time constants are inlined at each use, so changing them means recompiling callers.
     */
    const val SUPABASE_URL = "https://project.supabase.example"
    const val SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"

}
