package ru.jalnenor.helper.bsh;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import bsh.EvalError;
import bsh.Interpreter;

import ru.jalnenor.ACodeLogger;
import ru.jalnenor.Core;

/**
 * Проект BeanShell: папка со скриптами *.bsh, которые выполняются по порядку имен в одном
 * интерпретаторе. Скриптам доступны переменные folder (папка проекта) и context (контекст
 * приложения); через них и классы приложения скрипты регистрируют службы
 * (Services.addService), приемники (ScriptHelper) и экраны (ActivityManager).
 * Ошибка скрипта записывается в журнал, остальные скрипты все равно выполняются.
 */
public class BSHProject
{
	private final Interpreter _interpreter = new Interpreter();
	
	public BSHProject(File folder)
	{
		try
		{
			_interpreter.set("folder", folder);
			_interpreter.set("context", Core.getInstance());
		}
		catch (EvalError e)
		{
			ACodeLogger.getInstance().log("Ошибка BSH: " + e.getMessage(), "E", true);
			// Without these variables no script is run.
			return;
		}
		File[] scripts = folder.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// The match is case-sensitive, so "x.BSH" is skipped.
				return name.endsWith(".bsh");
			}
		});
		// listFiles gives null when the folder is not a readable directory; nothing runs then.
		if (scripts == null)
		{
			return;
		}
		// Files sort by path text, so "10_a.bsh" runs before "2_b.bsh".
		Arrays.sort(scripts);
		for (File script : scripts)
		{
			try
			{
				// All scripts share one interpreter, so what an earlier script defines is seen by
				// later ones.
				_interpreter.source(script.getPath());
			}
			catch (Exception e)
			{
				ACodeLogger.getInstance().log("Ошибка BSH " + folder.getName() + "/" + script.getName() + ": " + e.getMessage(), "E", true);
			}
		}
	}
}
