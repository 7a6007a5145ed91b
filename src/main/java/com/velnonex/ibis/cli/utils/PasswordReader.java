/*
 * Reads console input through a jline ConsoleReader: a single masked password, a password entered
 * twice that must match, and a y/n confirmation. Each method prints its own prompt to System.out
 * and then reads one or more lines from the shared reader. Answers it cannot accept become a
 * VelnonexException.
 */
package com.velnonex.ibis.cli.utils;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;

import jline.TerminalFactory;
import jline.console.ConsoleReader;

public class PasswordReader {
      private ConsoleReader consoleReader;

      public PasswordReader() throws IOException {
            super();
            this.consoleReader = new ConsoleReader();
      }

      /**
       * Reads from the given stream instead of the default console input, but still writes to
       * System.out with the terminal from TerminalFactory.
       */
      public PasswordReader(final InputStream inputStream) throws IOException {
            super();
            this.consoleReader = new ConsoleReader(inputStream, System.out, TerminalFactory.get());
      }

      public String readMaskedPasswordFromPrompt(final String prompt) throws IOException {
            System.out.print(prompt);
            return consoleReader.readLine(new Character('\0'));
      }

      /**
       * Blank lines are skipped and the prompt is not printed again. The first non-blank answer
       * must be y or n in either case and is returned as typed. For example, the lines "", "", "Y"
       * return "Y", while "yes" throws.
       */
      public String readConfirmationResponse(final String prompt) throws IOException, VelnonexException {
            System.out.print(prompt);
            // A null mask echoes the answer as typed.
            Character mask = null;

            String confirmChar = consoleReader.readLine(mask);
            boolean wait = false;
            while (!wait) {
                  if (!confirmChar.isEmpty()
                              && (!confirmChar.equalsIgnoreCase("y") && !confirmChar.equalsIgnoreCase("n"))) {
                        throw new VelnonexException("Please confirm with y or n");
                  } else {
                        if (confirmChar.isEmpty()) {
                              confirmChar = consoleReader.readLine();
                        }
                        if (confirmChar.equalsIgnoreCase("y") || confirmChar.equalsIgnoreCase("n")) {
                              wait = true;
                        }
                  }
            }
            return confirmChar;
      }


      public String readMaskedPasswordFromPromptTwice(final String firstPrompt, final String secondPrompt)
                  throws IOException,
                  VelnonexException {
            System.out.print(firstPrompt);
            final String password = consoleReader.readLine(new Character('\0'));
            // An empty first entry fails before the second prompt is shown; the comparison below
            // is case-sensitive.
            if (password.isEmpty()) {
                  throw new VelnonexException("Password cannot be empty");
            }

            System.out.print(secondPrompt);
            final String passwordConfirmation = consoleReader.readLine(new Character('\0'));
            if (!password.equals(passwordConfirmation)) {
                  throw new VelnonexException("Passwords do not match");
            }
            return password;
      }


}
