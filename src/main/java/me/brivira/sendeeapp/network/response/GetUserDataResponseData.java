package me.brivira.sendeeapp.network.response;

/**
 * Name and photo of another user: the profile header that GetCardDataData already reads.
 */
public class GetUserDataResponseData extends GetCardDataData {
}
