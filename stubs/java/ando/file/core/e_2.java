// Stand-in for the ando file library (file picker and file helpers), which no registry serves:
// holds the application context that FileUtils reads documents with. Names are as the app calls them.
package ando.file.core;

import android.content.Context;

public class e_2 {
    public static final e_2 d = new e_2();

    private Context context;
    private boolean debug;

    /**
     * 初始化：保存应用的 Context
     */
    public void e(Context context, boolean debug) {
        this.context = context.getApplicationContext();
        this.debug = debug;
    }

    Context context() {
        return context;
    }
}
