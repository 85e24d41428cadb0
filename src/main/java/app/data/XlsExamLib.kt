/*
 * Reuses XlsxExamLib entirely, swapping in a KstLoader that is created on the first getLoader call
 * and then reused.
 */
package app.data

import app.exam.KstLoader
import app.exam.XssLoader

class XlsExamLib(libInfo: LibraryInfo) : XlsxExamLib(libInfo) {
    private var xssLoader: XssLoader? = null

    override fun getLoader(): XssLoader {
        if (xssLoader == null)
            xssLoader = KstLoader()
        return xssLoader!!
    }
}
