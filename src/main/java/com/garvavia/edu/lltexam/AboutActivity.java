package com.garvavia.edu.lltexam;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import app.data.ResourceManager;
import app.data.UpdateChecker;

public class AboutActivity extends Activity {
	TextView versionView;
	TextView copyrightView;
	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Looked up only after setContentView, because findViewById searches the view hierarchy
		// that call installs.
		versionView = (TextView) findViewById(R.id.aboutview);
		titleView = (TextView) findViewById(R.id.abouttitle);
		copyrightView = (TextView) findViewById(R.id.garvavia);

		// Tabs pad the title on both sides.
		titleView.setText("\t考试通\t");
		// UpdateChecker.appVersion is only filled in when ExamClientView is initialised, so opening
		// this screen before that shows whatever value the field holds at that point.
		versionView.setText(Html
				.fromHtml("<font size=\"8\" color=\"#0A0A0A\">当前版本："
						+ UpdateChecker.appVersion + "<br/><br/>" + "题库名称:"
						+ ResourceManager.getInstance().getSubjectName() + "<br/>"
						+ "题库作者:" + ResourceManager.getInstance().getUnitName()
						+ "<br/>" + "题库题量:"
						+ ResourceManager.getInstance().getQuestionCount()

						+ "<br/><br/>"
						+ "考试训练工具软件。<br/><br/>如需定制考题内容，请访问晨光官方网站，查看制作方法，将制作的题库放置在/sdcard/lltexam/ 目录.<br/>欢迎提供宝贵建议。</font><br/><br/><br/>论坛:http://bbs.examstudio.example<br/>wap:http://wap.examstudio.example<br/>首页:http://www.examstudio.example<br/>"));

		copyrightView.setText("© 2006~2016  晨光软件保留所有权利");
	}

}
