package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.garvavia.edu.lltexam.app.ExamApplication;

import java.util.List;

import data.DictationWord;

import p0.ExamRepository;

public class WordViewModel extends AndroidViewModel {

    ExamRepository repository;

    public WordViewModel(@NonNull Application application) {
        super(application);
        // The repository is taken once, at construction, from the ExamApplication singleton.
        // getWords passes its LiveData through.
        repository = ExamApplication.getInstance().getRepository();
    }

    public LiveData<List<DictationWord>> getWords() {
        return repository.getWords();
    }
}
