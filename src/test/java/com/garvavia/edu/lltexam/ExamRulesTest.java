/*
 * Checks ExamEngine rules directly, without driving any screen. Each test starts from a reset app
 * with the test workbook installed as the bank, then switches the engine with setMode and reads
 * back its size and contents. In mode 0 answers are written to the wrong record, mode 2 lists what
 * that record marks, and mode 3 builds a mock exam from the saved ExamSettings counts.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.ExamEngine;
import app.data.ExamSettings;
import app.data.ExamSettingsStore;

/**
 * The engine rules the modes rest on: the wrong-answer record, the mock exam's type counts and
 * when options may be shuffled.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamRulesTest {
    private String bank;
    private ExamEngine engine;

    @Before
    public void setUp() throws Exception {
        // The reset has to come before the install, or the new bank would be wiped along with the
        // old state.
        TestSupport.resetApp();
        bank = TestBanks.install("test.xlsx", TestBanks.xlsx(TestBanks.workbook("1")));
        // The engine is fetched only after the launcher start, so every test sees the engine as
        // the started app leaves it.
        TestSupport.startFromLauncher();
        engine = ExamEngine.getInstance();
    }

    @Test
    public void wrongAnswersAreRecordedAsZeroAndMakeTheWrongList() {
        engine.setMode(0);
        engine.setIndex(2);
        engine.setCurrentChecked(true);
        engine.setIndex(0);
        engine.setCurrentChecked(false);
        // The record keeps one character per question under the key "W" + bank. Here only index 2,
        // the one given true, reads '0', while the false given at index 0 leaves its '1'.
        assertEquals("110111", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("W" + bank, ""));

        // Mode 2 is rebuilt from that record, so it holds just the question at index 2, the
        // multiple-choice one.
        engine.setMode(2);
        assertEquals(1, engine.size());
        assertEquals(TestBanks.MULTI, engine.getContent(0));

        engine.clearAnswers();
        // setMode has to be called again after clearAnswers, because the list only changes when
        // the mode is rebuilt.
        engine.setMode(2);
        assertEquals(0, engine.size());
    }

    @Test
    public void mockExamTakesAtMostWhatEachTypeHolds() {
        // These counts ask for more of some types than the bank holds. Each type is capped at what
        // exists, so four questions come out in the fixed type order below.
        ExamSettingsStore.INSTANCE.saveSettings(new ExamSettings(bank, 5, 1, 0, 1, 1, 0));
        engine.setMode(3);
        assertEquals(4, engine.size());
        String[] expected = {TestBanks.TRUE_FALSE, TestBanks.SINGLE, TestBanks.NORMAL, TestBanks.FILL};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], engine.getContent(i));
        }

        // With every count at zero, the mock exam takes the whole bank.
        ExamSettingsStore.INSTANCE.saveSettings(new ExamSettings(bank, 0, 0, 0, 0, 0, 0));
        engine.setMode(3);
        assertEquals(TestBanks.TOPICS.length, engine.size());
    }

    @Test
    public void optionsOfTrueFalseQuestionsAreNeverShuffled() {
        engine.setMode(0);
        engine.setIndex(1);
        assertTrue(engine.isTrueFalseAt(1));
        // Per the test name, options of a true/false question are never shuffled, and
        // isCheckRequired is false for it while the choice question at index 0 reports true.
        assertFalse(engine.isCheckRequired(1));
        engine.setIndex(0);
        assertFalse(engine.isTrueFalseAt(0));
        assertTrue(engine.isCheckRequired(0));
    }
}
