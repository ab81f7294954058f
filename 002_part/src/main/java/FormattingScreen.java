/**
 * Formats numbers as plain decimal text, and calls skip when hidden while visible and not busy.
 */
public class FormattingScreen extends BaseScreen
{
	public void onScoreChanged(int score) { }

	public String formatNumber(int number)
	{
		return "" + number;
	}

	public void hideNotify()
	{
		boolean call = visible && !isBusy();
		super.hideNotify();
		if(call) skip();
	}
}
