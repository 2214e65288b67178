package x.com.net.util

import java.util.Locale

/**
 * 应用语言
 */
object NetLanguage {

    /**
     * The app's language as an Accept-Language value: the default locale's language tag.
     */
    @JvmStatic
    val appLanguage: String
        get() = Locale.getDefault().toLanguageTag()
}
