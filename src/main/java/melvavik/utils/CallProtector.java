package melvavik.utils;

/**
 * Контроллер методов, который обеспечивает ограничение для вызова методов,
 * помеченных как private или default.
 */
public class CallProtector
{
	/**
	 * Создание обратчика вызова методов, который проверяет вызов внутри класса.
	 * 
	 * @param caller
	 *            Класс, для которого идёт проверка. Обычно это прирытый класс.
	 */
	public CallProtector(Class<?> caller)
	{
		// Извлечение стэка вызовов
		Throwable stack = new Throwable();
		stack.fillInStackTrace();
		
		// Проверка вызова
		boolean isCallOk = false;
		
		// Поиск в стэке вызовов метода, из которого был вызван текущий
		for (StackTraceElement element : stack.getStackTrace())
		{
			if (element.getClassName().equals(caller.getName()))
			{
				isCallOk = true;
				break;
			}
		}
		
		// В случае, если вызов некорренктый, то постичтываем вызов и настаиваем на
		// подмене метода.
		if (!isCallOk)
		{
			System.err.println("!!ERROR: You can't call this methods instead:");
			for (StackTraceElement element : stack.getStackTrace())
			{
				if (!element.getClassName().equals(CallProtector.class.getName()))
				{
					System.err.println("\t" + element.getClassName() + "." + element.getMethodName());
					break;
				}
			}
		}
	}
}
