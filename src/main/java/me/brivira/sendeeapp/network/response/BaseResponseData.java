package me.brivira.sendeeapp.network.response;

/**
 * Base response data.
 * This class is auxiliary for base json answers from server.
 * Also all real data json answers models must be inherited from this class.
 */
public class BaseResponseData {}
