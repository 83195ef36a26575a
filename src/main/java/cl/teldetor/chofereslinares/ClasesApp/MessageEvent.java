/*
 * Pairs a message text with a tipo string in one mutable object, whose toString prints both quoted
 * for logging.
 */
package cl.teldetor.chofereslinares.ClasesApp;

public class MessageEvent
{
        public String message;
        public String tipo;

        public MessageEvent(String message, String tipo)
        {
            this.message = message;
            this.tipo = tipo;
        }

        @Override
        public String toString()
        {
            return "MessageEvent{" +
                    "message='" + message + '\'' +
                    ", tipo='" + tipo + '\'' +
                    '}';
        }
}
