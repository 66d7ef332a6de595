/*
 * Receives ANTLR lexer and parser error callbacks for one file and turns each into a SYNTAX error
 * with the offending text and its character range; callers read the collected list from getErrors
 * once parsing is done.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;

/**
 * Collects the lexer and parser errors of one file as SYNTAX errors.
 */
public class APEXLangErrorListener extends BaseErrorListener {

    private String filename;
    private List<APEXLangSyntaxError> errors = new ArrayList<>();

    public APEXLangErrorListener(String filename) {
        this.filename = filename;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
        String symbol = "";
        int start = -1;
        int end = -1;
        if (offendingSymbol instanceof Token) {
            Token token = (Token) offendingSymbol;
            // At end of input the symbol is left empty, and the range end is exclusive, one past
            // the token's stop index.
            symbol = token.getType() == Token.EOF ? "" : token.getText();
            start = token.getStartIndex();
            end = token.getStopIndex() + 1;
        } else if (recognizer instanceof Lexer) {
            Lexer lexer = (Lexer) recognizer;
            // A lexer error has no token, so the range runs from where the failed token began
            // through the current input position, and that text becomes the symbol.
            start = lexer._tokenStartCharIndex;
            end = lexer.getInputStream().index() + 1;
            symbol = lexer.getInputStream().getText(Interval.of(start, end - 1));
        }
        this.errors.add(new APEXLangSyntaxError(line, charPositionInLine, msg, start, symbol, start, end, filename, APEXLangSyntaxError.ErrorType.SYNTAX, null));
    }

    public List<APEXLangSyntaxError> getErrors() {
        return errors;
    }
}
