/*
 * Evaluates condition strings against game state with two stacks: operators are compared through a
 * precedence table and applied when reduced, and each run of letters, digits, brackets and commas
 * becomes one integer operand taken from a literal, the engine, the party or game data. evaluate
 * resets every parsing field, so an instance handles one expression at a time; operators yield 1
 * or 0, and a final value above zero is true.
 */
package unnamed;

public final class ConditionParser
{
  public GameEngine gameState;
  private int lastIndex;
  private int position;
  private String expression;
  private IntStack operatorStack = new IntStack(20);
  private IntStack operandStack = new IntStack(20);

  private final String operatorChars = new String("><=&|!()#");
  /**
   * Rows are the operator on top of the stack and columns the incoming character, both indexed by
   * position in operatorChars; evaluate treats 60 as push, 62 as reduce, 61 as dropping a matched
   * pair and 69 as a malformed expression.
   */
  private final byte[][] precedenceTable = new byte[][] { { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 60, 60, 62, 60, 60, 60, 60, 62, 62 }, { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 62, 60, 62, 62 }, { 60, 60, 60, 60, 60, 60, 60, 61, 69 }, { 62, 62, 62, 62, 62, 62, 69, 62, 62 }, { 60, 60, 60, 60, 60, 60, 60, 69, 61 } };

  public ConditionParser(GameEngine host)
  {
    gameState = host;
  }

  /**
   * Moves position past the operand run, then converts that slice; a character outside both sets
   * leaves the run empty, and parseOperand then throws because no prefix matches.
   */
  private int readOperand()
  {
    int start = position;
    char ch = expression.charAt(position);

    while (position <= lastIndex && (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '[' || ch == ']' || ch == ','))
    {
      ++position;

      if (position > lastIndex)
      {
        break;
      }

      ch = expression.charAt(position);
    }

    return parseOperand(expression, start, position);
  }

  /**
   * Picks a source by the prefix at start, tested in order: a leading digit is a literal,
   * bracketed forms read numbers inside the brackets, names read engine fields, and an unknown
   * prefix throws RuntimeException.
   */
  private int parseOperand(String text, int start, int end)
  {
    int value;

    if (text.charAt(start) <= '9' && text.charAt(start) >= '0')
    {
      value = GameUtil.parseIntRange(text, start, end);
    }
    else
    {
      int closeIndex;
      int commaIndex;

      if (text.indexOf("event[", start) == start)
      {
        start += 6;
        int id = GameUtil.parseIntRange(text, start, text.indexOf(93, start));

        value = GameData.getFlag(id) ? 1 : 0;
      }
      else if (text.indexOf("item[", start) == start)
      {
        start += 5;
        closeIndex = text.indexOf(93, start);
        commaIndex = text.indexOf(",", start);

        // item[a,b] gives 1 when GameData.hasItemCount accepts the two numbers split at the comma,
        // else 0.
        value = GameData.hasItemCount(GameUtil.parseIntRange(text, start, commaIndex), GameUtil.parseIntRange(text, commaIndex + 1, closeIndex)) ? 1 : 0;
      }
      else if (text.indexOf("choice", start) == start)
      {
        value = gameState.cursorPos;
      }
      else if (text.indexOf("result", start) == start)
      {
        value = gameState.battleResult;
      }
      else if (text.indexOf("money", start) == start)
      {
        value = gameState.money;
      }
      else if (text.indexOf("random", start) == start)
      {
        value = gameState.randomValue;
      }
      else if (text.indexOf("x[", start) == start)
      {
        start += 2;
        int id = GameUtil.parseIntRange(text, start, text.indexOf(93, start));

        value = gameState.stage.findSprite(id).cellX;
      }
      else if (text.indexOf("y[", start) == start)
      {
        start += 2;
        int id = GameUtil.parseIntRange(text, start, text.indexOf(93, start));

        value = gameState.stage.findSprite(id).cellY;
      }
      else if (text.indexOf("ml", start) == start)
      {
        value = 0;

        // Highest stat among party members
        for (int memberIndex = 0; memberIndex < gameState.party.size(); ++memberIndex)
        {
          Fighter member = (Fighter)gameState.party.elementAt(memberIndex);
          value = member.getStatAt(0, 0) > value ? member.getStatAt(0, 0) : value;
        }
      }
      else if (text.indexOf("al", start) == start)
      {
        // 1 when every party member has reached the threshold derived from the first sequence
        int[] sequence = GameData.sequences[0];
        int base = sequence[0];
        // For example, a sequence of length 17 with base 3 gives 16 / 8 + 3 - 2 = 3.
        int threshold = (sequence.length - 1) / 8 + base - 2;
        boolean allReached = true;

        int memberIndex = 0;

        // Stops at the first member below the threshold; an empty party leaves allReached true, so
        // the result is 1.
        while (true)
        {
          if (memberIndex < gameState.party.size())
          {
            if (((Fighter)gameState.party.elementAt(memberIndex)).getStatAt(0, 0) < threshold)
            {
              allReached = false;
            }
            else
            {
              ++memberIndex;

              continue;
            }

          }

          value = allReached ? 1 : 0;
          break;
        }
      }
      else if (text.indexOf("verify", start) == start)
      {
        value = gameState.verifyCounter;
      }
      else if (text.indexOf("pay", start) == start)
      {
        value = SmsPayment.isPaid() ? 1 : 0;
      }
      else if (text.indexOf("last", start) == start)
      {
        value = gameState.lastCounter;
      }
      else if (text.indexOf("part", start) == start)
      {
        value = Integer.parseInt(GameData.baseUrl);
      }
      else
      {
        if (text.indexOf("trade", start) != start)
        {
          throw new RuntimeException();
        }

        value = GameData.debugMode ? 1 : 0;
      }
    }

    return value;
  }

  public final boolean evaluate(String text)
  {
    expression = text;
    position = 0;
    lastIndex = expression.length() - 1;

    // Clearing discards leftovers from an earlier call that returned false early or threw.
    operandStack.clear();
    operatorStack.clear();
    // The sentinel marks the stack bottom; after input runs out the same value is fed as the
    // incoming character, so every pending operator is reduced before the loop ends.
    operatorStack.push(35);

    // For money>5: money is pushed, the table says push for '>' over the sentinel, 5 is pushed,
    // then the end sentinel meets '>' with reduce, leaving 1 or 0 above the sentinel.
    while (position <= lastIndex || operatorStack.peek() != 35)
    {
      char ch;

      if (position <= lastIndex)
      {
        ch = expression.charAt(position);
      }
      else
      {
        ch = 35;
      }

      int charIndex = operatorChars.indexOf(ch);

      if (charIndex < 0)
      {
        operandStack.push(readOperand());

        // position is not advanced here because readOperand already moved past the operand.
        continue;
      }

      byte relation = precedenceTable[operatorChars.indexOf(operatorStack.peek())][charIndex];

      switch (relation)
      {
      case 60: 
        operatorStack.push(ch);
        ++position;

        break;
      case 62: 
        char operator = (char)operatorStack.pop();

        int right;

        // '!' is unary, so it pops one operand; any positive value becomes 0, otherwise 1.
        if (operator == '!')
        {
          right = 0;
        }
        else
        {
          right = operandStack.pop();
        }

        int left = operandStack.pop();

        switch (operator)
        {
        case '!': 
          left = left > 0 ? 0 : 1;

          break;
        case '&': 
          left = left > 0 && right > 0 ? 1 : 0;

          break;
        case '<': 
          left = left < right ? 1 : 0;

          break;
        case '=': 
          left = left == right ? 1 : 0;

          break;
        case '>': 
          left = left > right ? 1 : 0;

          break;
        case '|': 
          left = left > 0 || right > 0 ? 1 : 0;
        }

        operandStack.push(left);

        break;
      case 61: 
        // Pops the matching opening parenthesis and consumes the closing one without producing a
        // value.
        operatorStack.pop();
        ++position;

        break;
      case 69: 
        // A closing parenthesis with no opener, for instance, meets the sentinel here, making the
        // condition false instead of throwing.
        return false;
      }

    }

    return operandStack.pop() > 0;
  }
}
