/*
 * Exposes the category list as LiveData taken from the application's repository.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.garvavia.edu.lltexam.app.ExamApplication;

import java.util.List;

import data.CategoryEntity;

import p0.ExamRepository;

public class CategoryViewModel extends AndroidViewModel {

    public CategoryViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Looks up the ExamApplication singleton and its repository on every call, caching neither,
     * and returns the repository's LiveData as it is.
     */
    public LiveData<List<CategoryEntity>> getCategories() {
        ExamApplication application = ExamApplication.getInstance();
        ExamRepository examRepository = application.getRepository();
        return examRepository.getCategories();
    }
}
