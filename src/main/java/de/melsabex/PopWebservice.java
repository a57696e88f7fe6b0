/*
 * Contract for delivering one query row to a web service. Implementations report any delivery
 * problem as WebServiceInvokationException, which PopThread records as a failure of the target's
 * run.
 */
package de.melsabex;

public interface PopWebservice
{
    class WebServiceInvokationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public WebServiceInvokationException(String message)
        {
            super(message);
        }

        public WebServiceInvokationException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public WebServiceInvokationException(Throwable cause)
        {
            super(cause);
        }
    }

    public void callWebservice(PopQueryService.QueryResult result) throws WebServiceInvokationException;
}
