package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.token_autocomplete;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Text field whose chosen items (tokens) are shown as small views drawn inline, each followed by
 * ", ". The typed text after the last token is the current completion text; it is completed from
 * the adapter or, failing that, turned into an object by defaultObject. Tokens can be dragged to
 * another token field (TokenClickStyle.Drag), which then takes them over.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView
{
	public enum TokenDeleteStyle
	{
		_Parent, // deleting a token removes it whole
		Clear, // deleting a token removes it whole
		PartialCompletion, // deleting a token leaves its text to edit
		ToString // deleting a token leaves its text to edit
	}

	public enum TokenClickStyle
	{
		None, Delete, Select, Drag
	}

	private static final String SEPARATOR = ", ";

	private final MultiAutoCompleteTextView.Tokenizer _tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
	private boolean _allowDuplicates = true;
	private TokenDeleteStyle _deletionStyle = TokenDeleteStyle._Parent;
	private TokenClickStyle _tokenClickStyle = TokenClickStyle.None;
	private Object _selectedObject;
	private int _lastTouchOffset = -1;
	private final List<TokenImageSpan> _spansBeingDeleted = new ArrayList<TokenImageSpan>();
	private boolean _editingTokens = false;

	public TokenCompleteTextView(Context context)
	{
		super(context);
		init();
	}

	public TokenCompleteTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setTokenizer(_tokenizer);
		setThreshold(1);
		addTextChangedListener(new TokenTextWatcher());
	}

	/**
	 * The view that shows a chosen object inside the field.
	 */
	protected abstract View getViewForObject(Object object);

	/**
	 * The object for typed text that matched nothing, or null when the text makes none.
	 */
	protected abstract Object defaultObject(String completionText);

	public void allowDuplicates(boolean allow)
	{
		_allowDuplicates = allow;
	}

	public void setDeletionStyle(TokenDeleteStyle deletionStyle)
	{
		_deletionStyle = deletionStyle;
	}

	public void setTokenClickStyle(TokenClickStyle tokenClickStyle)
	{
		_tokenClickStyle = tokenClickStyle;
	}

	/**
	 * The objects of the tokens, in the order they stand in the field.
	 */
	public List<Object> getObjects()
	{
		List<Object> objects = new ArrayList<Object>();
		for (TokenImageSpan span : getSortedSpans())
			objects.add(span.getToken());
		return objects;
	}

	/**
	 * Adds a token for the object after the tokens already there (before any typed text).
	 */
	public void addObject(Object object)
	{
		if (object == null)
			return;
		if (!_allowDuplicates && getObjects().contains(object))
			return;

		Editable text = getText();
		int insertAt = 0;
		for (TokenImageSpan span : getSortedSpans())
			insertAt = Math.max(insertAt, text.getSpanEnd(span) + SEPARATOR.length());
		insertAt = Math.min(insertAt, text.length());

		View view = getViewForObject(object);
		String label = labelFor(view, object);
		SpannableStringBuilder token = new SpannableStringBuilder(label + SEPARATOR);
		token.setSpan(new TokenImageSpan(view, object), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		_editingTokens = true;
		text.insert(insertAt, token);
		_editingTokens = false;
		setSelection(text.length());
	}

	/**
	 * Removes the token of the object, if the field holds it.
	 */
	public void removeObject(Object object)
	{
		for (TokenImageSpan span : getSortedSpans())
		{
			if (span.getToken().equals(object))
			{
				removeSpanAndText(span);
				return;
			}
		}
	}

	/**
	 * The text typed after the last token, up to the cursor.
	 */
	public String currentCompletionText()
	{
		Editable text = getText();
		int end = getSelectionEnd();
		if (end < 0 || end > text.length())
			end = text.length();
		int start = _tokenizer.findTokenStart(text, end);
		for (TokenImageSpan span : getSortedSpans())
		{
			int spanEnd = text.getSpanEnd(span);
			if (spanEnd <= end)
				start = Math.max(start, spanEnd);
		}
		if (start > end)
			return "";
		return text.subSequence(start, end).toString().replace(",", "").trim();
	}

	@Override
	public void performCompletion()
	{
		if (getAdapter() != null && isPopupShowing() && getListSelection() != ListView.INVALID_POSITION)
		{
			super.performCompletion();
			return;
		}
		String completion = currentCompletionText();
		if (completion.length() > 0)
			replaceText(convertSelectionToString(defaultObject(completion)));
	}

	@Override
	public void performValidation()
	{
		if (currentCompletionText().length() > 0)
			performCompletion();
		super.performValidation();
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem)
	{
		_selectedObject = selectedItem;
		return "";
	}

	@Override
	protected void replaceText(CharSequence text)
	{
		clearComposingText();
		Object selected = _selectedObject;
		_selectedObject = null;
		if (selected == null)
			return;

		// The typed completion text gives way to the token.
		Editable editable = getText();
		int end = getSelectionEnd();
		if (end < 0 || end > editable.length())
			end = editable.length();
		int start = _tokenizer.findTokenStart(editable, end);
		for (TokenImageSpan span : getSortedSpans())
		{
			int spanEnd = editable.getSpanEnd(span);
			if (spanEnd <= end)
				start = Math.max(start, Math.min(end, spanEnd + SEPARATOR.length()));
		}
		if (start < end)
			editable.delete(start, end);
		addObject(selected);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		_lastTouchOffset = getOffsetForPosition(event.getX(), event.getY());
		if (event.getAction() == MotionEvent.ACTION_UP && _tokenClickStyle == TokenClickStyle.Delete)
		{
			TokenImageSpan span = spanAt(_lastTouchOffset);
			if (span != null)
			{
				removeSpanAndText(span);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performLongClick()
	{
		if (_tokenClickStyle == TokenClickStyle.Drag)
		{
			TokenImageSpan span = spanAt(_lastTouchOffset);
			if (span != null)
			{
				ClipData data = ClipData.newPlainText("token", span.getLabel());
				startDrag(data, new View.DragShadowBuilder(this), new DraggedToken(this, span), 0);
				return true;
			}
		}
		return super.performLongClick();
	}

	private TokenImageSpan spanAt(int offset)
	{
		if (offset < 0)
			return null;
		Editable text = getText();
		for (TokenImageSpan span : getSortedSpans())
		{
			if (offset >= text.getSpanStart(span) && offset <= text.getSpanEnd(span))
				return span;
		}
		return null;
	}

	private TokenImageSpan[] getSortedSpans()
	{
		final Editable text = getText();
		TokenImageSpan[] spans = text.getSpans(0, text.length(), TokenImageSpan.class);
		Arrays.sort(spans, new Comparator<TokenImageSpan>()
		{
			@Override
			public int compare(TokenImageSpan a, TokenImageSpan b)
			{
				return text.getSpanStart(a) - text.getSpanStart(b);
			}
		});
		return spans;
	}

	private void removeSpanAndText(TokenImageSpan span)
	{
		Editable text = getText();
		int start = text.getSpanStart(span);
		int end = text.getSpanEnd(span);
		text.removeSpan(span);
		if (start < 0)
			return;
		if (end + SEPARATOR.length() <= text.length() && text.subSequence(end, end + SEPARATOR.length()).toString().equals(SEPARATOR))
			end += SEPARATOR.length();
		_editingTokens = true;
		text.delete(start, end);
		_editingTokens = false;
	}

	private static String labelFor(View view, Object object)
	{
		TextView textView = findTextView(view);
		String label = (textView != null && textView.getText() != null && textView.getText().length() > 0) ? textView.getText().toString() : String.valueOf(object);
		// The separator is the comma, so a label holds none.
		label = label.replace(',', ' ').trim();
		return (label.length() > 0) ? label : " ";
	}

	private static TextView findTextView(View view)
	{
		if (view instanceof TextView)
			return (TextView) view;
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				TextView found = findTextView(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Deleting a character of a token deletes the token (or, with the partial styles, turns it
	 * back into plain text to edit).
	 */
	private class TokenTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			_spansBeingDeleted.clear();
			if (_editingTokens || count <= after || !(s instanceof Spanned))
				return;
			Spanned spanned = (Spanned) s;
			for (TokenImageSpan span : spanned.getSpans(start, start + count, TokenImageSpan.class))
			{
				if (spanned.getSpanStart(span) < start + count && spanned.getSpanEnd(span) > start)
					_spansBeingDeleted.add(span);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (_spansBeingDeleted.isEmpty())
				return;
			List<TokenImageSpan> spans = new ArrayList<TokenImageSpan>(_spansBeingDeleted);
			_spansBeingDeleted.clear();
			for (TokenImageSpan span : spans)
			{
				if (s.getSpanStart(span) < 0)
					continue;
				if (_deletionStyle == TokenDeleteStyle.PartialCompletion || _deletionStyle == TokenDeleteStyle.ToString)
					s.removeSpan(span);
				else
					removeSpanAndText(span);
			}
		}
	}

	/**
	 * Draws the token's view in place of its text.
	 */
	private class TokenImageSpan extends ReplacementSpan
	{
		private final View _view;
		private final Object _token;

		TokenImageSpan(View view, Object token)
		{
			_view = view;
			_token = token;
		}

		Object getToken()
		{
			return _token;
		}

		String getLabel()
		{
			return labelFor(_view, _token);
		}

		private void prepareView()
		{
			int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			if (maxWidth <= 0)
				maxWidth = getResources().getDisplayMetrics().widthPixels;
			_view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			_view.layout(0, 0, _view.getMeasuredWidth(), _view.getMeasuredHeight());
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			prepareView();
			if (fm != null)
			{
				int need = _view.getMeasuredHeight() - (fm.descent - fm.ascent);
				if (need > 0)
				{
					fm.descent += need / 2;
					fm.ascent -= need - need / 2;
					fm.top = fm.ascent;
					fm.bottom = fm.descent;
				}
			}
			return _view.getRight();
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
		{
			canvas.save();
			canvas.translate(x, bottom - _view.getBottom());
			_view.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * What a drag carries: the field it left and the token.
	 */
	private static class DraggedToken
	{
		final TokenCompleteTextView source;
		final TokenImageSpan span;

		DraggedToken(TokenCompleteTextView source, TokenImageSpan span)
		{
			this.source = source;
			this.span = span;
		}
	}

	/**
	 * Lets a token field take a token dragged from another one: the token moves to this field.
	 */
	protected class TokenImageSpanDragListener implements View.OnDragListener
	{
		public TokenImageSpanDragListener()
		{
		}

		@Override
		public boolean onDrag(View view, DragEvent event)
		{
			Object state = event.getLocalState();
			if (!(state instanceof DraggedToken))
				return false;
			DraggedToken dragged = (DraggedToken) state;
			switch (event.getAction())
			{
				case DragEvent.ACTION_DRAG_STARTED:
					return true;
				case DragEvent.ACTION_DROP:
					if (dragged.source != TokenCompleteTextView.this)
					{
						Object token = dragged.span.getToken();
						dragged.source.removeSpanAndText(dragged.span);
						addObject(token);
					}
					return true;
				default:
					return true;
			}
		}
	}
}
