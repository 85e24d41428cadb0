// Stand-in for the ando file library: the file picker's result callback.
package ando.file.selector;

import java.util.List;

public interface FileSelectCallBack {
    void onSuccess(List<FileSelectResult> results);

    void onError(Throwable throwable);
}
