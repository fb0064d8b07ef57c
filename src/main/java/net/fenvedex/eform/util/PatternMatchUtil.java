/*
 * Validates a form field's input string by field type. After a failed check, msg holds a
 * user-facing error message taken from string resources, which callers read through getMsg. Each
 * call to isPatternMatchOfInputStr replaces msg, so getMsg reflects only the latest check.
 */
package net.fenvedex.eform.util;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenvedex.eform.R;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.type.EmailType;
import net.fenvedex.eform.model.type.NormalType;
import net.fenvedex.eform.model.type.NumberBased;
import net.fenvedex.eform.model.type.PasswordType;

public class PatternMatchUtil
{
	/**
	 * The %s slot receives the escaped allowed characters, giving one character class of letters,
	 * whitespace, digits and those characters, repeated one or more times.
	 */
	private static final String SPECIAL_CHARACTERS_EXP_FORMAT = "[[\\p{L}][\\s][\\d][%s]]+";

	Context 			context;
	StringBuffer		msg;

	public PatternMatchUtil(Context ctx)
	{
		context = ctx;
	}
	
	public StringBuffer getMsg()
	{
		return this.msg;
	}

	/**
	 * 
	 * @return	true : pattern matche,   false : pattern not matche ( and inserted error message)
	 */
	public boolean isPatternMatchOfInputStr(AbstractField field, String inputValue)
	{
		//## 텍스트 항목이 아닌경우 항목에 대한 체크 기능 적용 하지 않음.
		
		msg = new StringBuffer();
		
		if( field instanceof PasswordType ) 
		{
			return true;
		}
		else if( field instanceof EmailType )
		{
			
			// The email message is appended before matching, so msg is non-empty even when the
			// address passes.
			msg.append(context.getString(R.string.dialog_message_email_address_format_error));
			return this.patternMatch("^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$", inputValue, "");
		}
		else if( field instanceof NumberBased )
		{
			// Number fields fail only when the input begins with a dot; nothing else is checked
			// and no message is set.
			return !inputValue.startsWith(".");
		}
		else if( field instanceof NormalType )
		{
			NormalType sep = (NormalType)field;
			
			if( sep.allowedSpecialChars == null ) sep.allowedSpecialChars = "";
			String specialChar = sep.allowedSpecialChars;
			boolean useSpecialChar = sep.allowedSpecialChars.length() > 0;

			
			// The backslash is escaped first so the backslashes added in front of brackets are not
			// doubled again; with allowed chars -[ the class part becomes -\[.
			specialChar = specialChar.replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
			String matchPattern = String.format(SPECIAL_CHARACTERS_EXP_FORMAT, useSpecialChar ? String.format("%s", specialChar) : "");
			
			// The character check runs only when allowed special characters are configured; with
			// none, any characters pass this step.
			if (useSpecialChar && !inputValue.matches(matchPattern)) {
				msg.append( useSpecialChar  ? 
								String.format(getString(R.string.allowed_special_charactor_only), sep.allowedSpecialChars) :
								getString(R.string.not_allowed_any_special_charactor) );
				return false;
			}			

			if( sep.startWith == null ) sep.startWith = "";
			if( sep.endWith == null ) sep.endWith = "";
			
			boolean isStart = inputValue.trim().startsWith(sep.startWith);
			boolean isEnd = inputValue.trim().endsWith(sep.endWith);
			
			if( isStart && isEnd )
			{
				return true;
			}
			else
			{
				// When both the prefix and the suffix checks fail, only the prefix message is
				// recorded.
				if( !isStart )
					msg.append(String.format(getString(R.string.start_with_this_words), sep.startWith));
				else if( !isEnd)
					msg.append(String.format(getString(R.string.end_with_this_words), sep.endWith));
				
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 입력값이 패턴과 일치하는지 확인한다.
	 * 입력값에 '|' 가 있으면 group 에 "\\|" 가 있을 때만 일치로 본다.
	 */
	private boolean patternMatch(String pattern, String inputStr, String group) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(inputStr);
		boolean isMatch = m.matches();

		if (isMatch == true && inputStr.indexOf("|") >= 0 && (group.indexOf("\\|") == -1))
			isMatch = false;

		return isMatch;
	}
	
	private String getString(int resId)
	{
		return context.getString(resId);
	}
}
