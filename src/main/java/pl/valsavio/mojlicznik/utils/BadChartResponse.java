/*
 * Wraps an EmailChange and picks one text from it to show.
 */
package pl.valsavio.mojlicznik.utils;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.api.model.EmailChange;

public class BadChartResponse{
	EmailChange emailChange;

	public BadChartResponse(EmailChange emailChange){
		this.emailChange = emailChange;
	}

	public EmailChange getEmailChange(){
		return emailChange;
	}

	/**
	 * Returns error unless it is null or "", and warning otherwise, so a warning appears only when
	 * no error is set.
	 */
	public String message(){
		return StringUtils.isEmpty(emailChange.error) ? emailChange.warning : emailChange.error;
	}
}
